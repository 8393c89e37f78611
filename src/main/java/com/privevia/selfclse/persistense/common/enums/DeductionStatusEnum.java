package com.privevia.selfclse.persistense.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Deduction status of a deduction transaction. */
@Getter
@AllArgsConstructor
public enum DeductionStatusEnum {
    SUCCESS_PAY(1);

    private final Integer code;
}
