/*
 * A single-field request body that carries the version to download; Lombok generates its
 * accessors, builder and constructors.
 */
package com.privevia.selfclse.timing.business.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Download request for pass-transaction files: {"version":...}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ETCTS_AD_REQ implements Serializable {
    private String version;
}
