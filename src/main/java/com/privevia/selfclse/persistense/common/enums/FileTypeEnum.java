package com.privevia.selfclse.persistense.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** File type asked from the user/OBU information service. */
@Getter
@AllArgsConstructor
public enum FileTypeEnum {
    USER("1"),
    OBU("2"),
    CARD("3");

    private final String code;
}
