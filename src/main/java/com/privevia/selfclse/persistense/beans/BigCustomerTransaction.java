package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** Per big customer and statistic day: count and sum of the fees of its detail rows. */
@Data
public class BigCustomerTransaction {
    private Long id;
    private String customerName;
    private String idNum;
    private String idType;
    private Integer tradeCount;
    private Long tradeMoney;
    private Date staticDate;
}
