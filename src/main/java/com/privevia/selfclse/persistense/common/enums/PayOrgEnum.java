/*
 * Holds one pay org, whose code is read with getPayGatewayVaue, spelled as the field is.
 */
package com.privevia.selfclse.persistense.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Pay organisations with special handling. */
@Getter
@AllArgsConstructor
public enum PayOrgEnum {
    ZHONG_SHI("54");

    private final String payGatewayVaue;
}
