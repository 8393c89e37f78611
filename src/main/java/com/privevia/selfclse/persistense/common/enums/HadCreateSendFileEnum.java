package com.privevia.selfclse.persistense.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Whether a data row has been packed into a send file. */
@Getter
@AllArgsConstructor
public enum HadCreateSendFileEnum {
    NOT_CREATE(0),
    HAD_CREATE(1);

    private final Integer code;
}
