package com.privevia.selfclse.api.sdk.bean;

import lombok.Data;

/** One deduction record in a pay organisation's file. */
@Data
public class ORG_DEDUCTION_DETAIL_RECORD {
    private Integer tradeType;
    private String id;
    private Integer serviceType;
    private Long payFee;
    private Long fee;
    private Long discountFee;
    private String transTime;
}
