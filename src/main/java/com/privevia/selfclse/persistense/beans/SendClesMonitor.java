/*
 * Lombok @Data row holder for a sent-file monitor, with two nested enums for its Integer codes; on
 * these enums @Getter gives getCode and @AllArgsConstructor the constructor.
 */
package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

/** One file sent to the clearing center; refundOnlineResultInfo is saved with it. */
@Data
public class SendClesMonitor {
    private Long id;
    private Date insertTime;
    private String orgid;
    private String version;
    private String sendFileName;
    private String sendFilePath;
    private Date sendFileTime;
    private Integer sendFileType;
    private Integer sendStatus;
    private Integer isEmptyFile;
    private RefundOnlineResultInfo refundOnlineResultInfo;

    /**
     * Names only code 3; SendPayOrgMonitor and the common enums package each have another enum
     * called SendFileTypeEnum with different codes, so import the right one.
     */
    @Getter
    @AllArgsConstructor
    public enum SendFileTypeEnum {
        PAY_DEDUCTION_RESULT_UPLOAD(3);

        private final Integer code;
    }

    @Getter
    @AllArgsConstructor
    public enum IsEmptyFileEnum {
        NOT(0),
        YES(1);

        private final Integer code;
    }
}
