package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** One record of the clearing center's full refund log (CL_REFUNDSYNC fields). */
@Data
public class RefundSyncInfo {
    private Long id;
    private Long sendMonitorId;
    private String cardid;
    private String obuid;
    private Integer fee;
    private Date recvtime;
    private String payOrgId;
    private String orgId;
    private Long messageId;
    private String reqFileName;
    private String version;
    private Integer hadCreateSendFile;
    private Date insertTime;
}
