/*
 * Lombok @Data row holder for a pass transaction; it shares most fields with
 * DeductionTransactionInfo, but adds passId, vehicleType and description and has no orgId,
 * provinceId, station or time-window fields.
 */
package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** One pass transaction downloaded from the clearing center, linked to the monitor of its package. */
@Data
public class PassTransactionInfo {
    private Long id;
    private Long sendMonitorId;
    private String listNo;
    private String version;
    private String reqFileName;
    /**
     * Spelled messageid with a lower-case i, unlike messageId in DeductionTransactionInfo, so its
     * accessors are getMessageid and setMessageid.
     */
    private Long messageid;
    private String payOrgId;
    private String passId;
    private String cardId;
    private String obuId;
    private String vehicleId;
    private Integer vehicleType;
    private Integer mediaType;
    private Integer serviceType;
    private Integer tradeType;
    private Long fee;
    private Long payFee;
    private Long discountFee;
    private Date transTime;
    private String description;
    private Integer hadCreateSendFile;
    private Date insertTime;
}
