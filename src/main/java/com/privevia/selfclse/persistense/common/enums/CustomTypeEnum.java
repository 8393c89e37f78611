/*
 * Integer code 1 marks a new big customer and 2 an existing one, both read through getCode.
 */
package com.privevia.selfclse.persistense.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** New or existing big customer. */
@Getter
@AllArgsConstructor
public enum CustomTypeEnum {
    INCREMENT_CUSTOM(1),
    EXIST_CUSTOM(2);

    private final Integer code;
}
