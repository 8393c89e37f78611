/*
 * Carries one refund result as six plain fields. Lombok supplies the accessors, a builder, and
 * no-argument and all-argument constructors, and the class is Serializable.
 */
package com.privevia.selfclse.timing.business.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Refund result uploaded to the clearing centre (copied from RefundOnlineResultInfo).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BANK_REFUNDONLINERESULT implements Serializable {
    private String unpayId;
    private Integer status;
    private Integer fee;
    private String msg;
    private String refundPayWay;
    private String bankName;
}
