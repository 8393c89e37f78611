package com.privevia.selfclse.api.sdk.bean;

import java.util.List;

import lombok.Data;

/** One deduction (all records of one province id) in a pay organisation's file. */
@Data
public class ORG_DEDUCTION_DETAIL {
    private String id;
    private String vehicleId;
    private Long fee;
    private Integer mediaType;
    private String cardId;
    private String obuId;
    private String enstationName;
    private String exstationName;
    private String entime;
    private String extime;
    private String backup1;
    private String backup2;
    private Integer serviceType;
    private String signChannel;
    private List<ORG_DEDUCTION_DETAIL_RECORD> transactionRecord;
}
