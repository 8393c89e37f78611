package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** A self-service toll transaction and its deduction result (copied by name into the pay bill). */
@Data
public class SelfTransactionInfo {
    private Long id;
    private String payOrgId;
    private String signChannel;
    private String vehicleId;
    private String enstationName;
    private String exstationName;
    private Date entime;
    private Date extime;
    private Long fee;
    private Integer deductionNumber;
    private Integer deductionStatus;
    private String deductionOrderNo;
    private String deductionResultDesc;
    private Date lastDeductionTime;
    private String deductionWay;
    private Long deductionFee;
    private Long payOrgServiceFee;
    private Integer allowedRepair;
}
