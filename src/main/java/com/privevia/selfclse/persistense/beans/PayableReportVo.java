package com.privevia.selfclse.persistense.beans;

import lombok.Data;

/** One deduction of a group customer's card: the holder, the card type of the card number and the fee. */
@Data
public class PayableReportVo {
    private String idNum;
    private Integer idType;
    private String cardType;
    private Long fee;
}
