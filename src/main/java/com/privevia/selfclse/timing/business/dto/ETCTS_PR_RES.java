/*
 * A two-field receipt of a deduction-result upload, shaped like BANK_REFUNDONLINERESULT_RES, with
 * Lombok-generated accessors and builder.
 */
package com.privevia.selfclse.timing.business.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Clearing-centre receipt of a deduction-result upload.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ETCTS_PR_RES implements Serializable {
    private String fileName;
    private String receiveTime;
}
