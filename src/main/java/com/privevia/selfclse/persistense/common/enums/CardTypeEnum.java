package com.privevia.selfclse.persistense.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Card type as coded in the card number. */
@Getter
@AllArgsConstructor
public enum CardTypeEnum {
    STORED_VALUE_CARD("22"),
    ACCOUNTINT_CARD("23");

    private final String value;
}
