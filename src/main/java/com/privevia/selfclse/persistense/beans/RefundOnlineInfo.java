/*
 * Lombok @Data row holder whose fields from transactionType to vehicleType match ORG_REFUNDONLINE
 * in name, order and type; the fields after them (pay org, org, message id, file name, version,
 * flag, insert time) are not in ORG_REFUNDONLINE.
 */
package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** One online-refund application downloaded from the clearing center (BANK_REFUNDONLINE fields). */
@Data
public class RefundOnlineInfo {
    private Long id;
    private Long sendMonitorId;
    private String transactionType;
    private String provinceType;
    private String unpayId;
    private String payId;
    private String applyTime;
    /**
     * Integer here, while deduction fees elsewhere are Long.
     */
    private Integer fee;
    private String title;
    private String orderId;
    private String cardId;
    private String obuId;
    private String plateNum;
    private Integer plateColor;
    private Integer vehicleType;
    private String payOrgId;
    private String orgId;
    private Long messageId;
    private String reqFileName;
    private String version;
    private Integer hadCreateSendFile;
    private Date insertTime;
}
