package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** A refund result answered to the clearing center (status 2 = failed), linked to its monitor. */
@Data
public class RefundOnlineResultInfo {
    private Long id;
    private Long sendMonitorId;
    private String unpayId;
    private Integer status;
    private Integer fee;
    private String msg;
    private String refundPayWay;
    private String bankName;
    private String payOrgid;
    private String cardId;
    private String obuId;
    private Integer hadCreateSendFile;
    private Date insertTime;
}
