/*
 * Lombok @Data gives each field a getter and setter, and equals and hashCode compare all fields
 * with id included, so two records with equal values but different ids are not equal.
 */
package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** One deduction record downloaded from the clearing center, linked to the monitor of its package. */
@Data
public class DeductionTransactionInfo {
    private Long id;
    private Long sendMonitorId;
    private String listNo;
    private String version;
    private String reqFileName;
    private Long messageId;
    private String orgId;
    private String payOrgId;
    private String provinceId;
    private String cardId;
    private String obuId;
    private String vehicleId;
    private Integer mediaType;
    private Integer serviceType;
    private Integer tradeType;
    /**
     * fee, payFee and discountFee are boxed Long values that stay null when unset, so code that
     * adds them up must check for null first.
     */
    private Long fee;
    private Long payFee;
    private Long discountFee;
    private Date transTime;
    private String enstationName;
    private String exstationName;
    private Date entime;
    private Date extime;
    private String backup1;
    private String backup2;
    private Integer hadCreateSendFile;
    private Date insertTime;
    private Long fundBalance;
    private Date lastDeductionTime;
    private Integer deductionStatus;
}
