package com.privevia.selfclse.persistense.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Type of a blacklist file sent to the clearing centre. */
@Getter
@AllArgsConstructor
public enum SendFileTypeEnum {
    ADD_BLACK_LIST(1),
    ALL_BLACK_LIST(2);

    private final Integer code;
}
