package com.privevia.selfclse.persistense.beans;

import lombok.Data;

/** A statement downloaded for a day (version yyyyMMdd); type 6 is the WeChat reconciliation, businessKey its merchant. */
@Data
public class SelfClseDownloadLog {
    private Long id;
    private String version;
    private Integer type;
    private String businessKey;
}
