package com.privevia.selfclse.api.sdk.bean;

import lombok.Data;

/** One online refund application in a pay organisation's file (copied from RefundOnlineInfo). */
@Data
public class ORG_REFUNDONLINE {
    private String transactionType;
    private String provinceType;
    private String unpayId;
    private String payId;
    private String applyTime;
    private Integer fee;
    private String title;
    private String orderId;
    private String cardId;
    private String obuId;
    private String plateNum;
    private Integer plateColor;
    private Integer vehicleType;
}
