package com.privevia.selfclse.persistense.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Whether a pay organisation supports online refunds. */
@Getter
@AllArgsConstructor
public enum IsSupportRefundOnlineEnum {
    NOT(0),
    YES(1);

    private final Integer code;
}
