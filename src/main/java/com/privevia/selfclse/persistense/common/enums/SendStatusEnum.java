package com.privevia.selfclse.persistense.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Whether a monitored file has been sent. */
@Getter
@AllArgsConstructor
public enum SendStatusEnum {
    NOT_SEND(0),
    HAD_SEND(1);

    private final Integer code;
}
