package com.privevia.selfclse.api.sdk.bean;

import java.util.List;

import lombok.Data;

/** Head of a deduction file sent to a pay organisation. */
@Data
public class ORG_DEDUCTION_HEAD {
    private String orgid;
    private String messageid;
    private Integer count;
    private Long amount;
    private List<ORG_DEDUCTION_DETAIL> transaction;
}
