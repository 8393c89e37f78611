package com.privevia.selfclse.persistense.beans;

import lombok.Data;

/** A group (big) customer; its cards are the card_info rows with the same id type and number. */
@Data
public class GroupCustomerInfo {
    private Long id;
    private String customerName;
    private String idNum;
    /** Small codes as Integer, so the report's == compares equal values as equal. */
    private Integer idType;
}
