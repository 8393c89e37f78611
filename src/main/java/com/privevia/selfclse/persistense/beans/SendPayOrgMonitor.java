/*
 * Lombok @Data row holder for a pay-org file monitor; each of the four lists holds one kind of
 * downloaded row, and the nested enums give the Integer codes stored in sendFileType and
 * isEmptyFile.
 */
package com.privevia.selfclse.persistense.beans;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

/** One file or package produced for a pay org and version; the lists carry the rows saved with it. */
@Data
public class SendPayOrgMonitor {
    private Long id;
    private Date insertTime;
    private String version;
    private String payOrgid;
    private String sendFileName;
    private String sendFilePath;
    private Integer sendFileType;
    private Integer sendStatus;
    private Integer isEmptyFile;
    private Integer isSupportRefundOnline;
    private List<DeductionTransactionInfo> deductionTransactionInfos;
    private List<PassTransactionInfo> passTransactionInfos;
    private List<RefundOnlineInfo> refundOnlineInfos;
    private List<RefundSyncInfo> refundSyncInfos;

    /**
     * Codes run from 1 to 8 and then 12 and 13; no constant is named for 9, 10 or 11, and the enum
     * has no lookup from a code to its constant.
     */
    @Getter
    @AllArgsConstructor
    public enum SendFileTypeEnum {
        PASS_TRANSACTION_DOWNLOAD(1),
        DEDUCTION_TRANSACTION_DOWNLOAD(2),
        CHECK_TRANSACTION_DOWNLOAD(3),
        AFTER_ISSUEINFO_DOWNLOAD(4),
        SELF_SIGN_INFO_DOWNLOAD(5),
        SELF_BLACK_LIST_INFO_DOWNLOAD(6),
        ETCTS_REFUNDONLINE_DOWNLOAD(7),
        ETCTS_REFUNDSYNC_DOWNLOAD(8),
        ETCTS_SELFPAYBILL_DOWNLOAD(12),
        ETCTS_SELFREFUNDBILL_DOWNLOAD(13);

        private final Integer code;
    }

    /**
     * Same codes as SendClesMonitor.IsEmptyFileEnum, but a separate type.
     */
    @Getter
    @AllArgsConstructor
    public enum IsEmptyFileEnum {
        NOT(0),
        YES(1);

        private final Integer code;
    }
}
