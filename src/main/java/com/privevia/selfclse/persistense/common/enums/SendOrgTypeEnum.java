package com.privevia.selfclse.persistense.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Extra report channels of the group deduction report. */
@Getter
@AllArgsConstructor
public enum SendOrgTypeEnum {
    LONGYUN_ORG("00", "集团客户"),
    NOT_LONGYUN_ORG("01", "非集团客户");

    private final String value;
    private final String desc;
}
