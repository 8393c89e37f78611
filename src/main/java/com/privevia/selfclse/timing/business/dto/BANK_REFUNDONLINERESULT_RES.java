/*
 * Holds the file name and receive time of an upload receipt, with Lombok-generated accessors,
 * builder and constructors.
 */
package com.privevia.selfclse.timing.business.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Clearing-centre receipt of a refund-result upload.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BANK_REFUNDONLINERESULT_RES implements Serializable {
    private String fileName;
    private String receiveTime;
}
