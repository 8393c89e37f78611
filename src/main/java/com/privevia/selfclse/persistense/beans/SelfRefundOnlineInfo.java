/*
 * Lombok @Data row holder; because the refund bill copies fields by name, renaming a field here
 * breaks that copy without any compile error.
 */
package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** An online refund of a self-service deduction (copied by name into the refund bill). */
@Data
public class SelfRefundOnlineInfo {
    private Long id;
    private String payOrgId;
    private String signChannel;
    private String unpayId;
    private String payId;
    private String vehicleId;
    private String enstationName;
    private String exstationName;
    private Date entime;
    private Date extime;
    private String deductionOrderNo;
    private String deductionWay;
    private Long deductionFee;
    /**
     * Spelled refundfee in lower case, so its accessors are getRefundfee and setRefundfee.
     */
    private Long refundfee;
    private Integer applyStatus;
    private Long realityRefundAmt;
    private String financialRefundType;
    private String mchRefundOrderNo;
    private String refundResultDesc;
    private Date refundTime;
}
