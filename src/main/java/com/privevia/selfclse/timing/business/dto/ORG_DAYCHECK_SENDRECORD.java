package com.privevia.selfclse.timing.business.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One sent package of the day-check file: type 1 pass, 3 deduction.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ORG_DAYCHECK_SENDRECORD implements Serializable {
    private Integer type;
    private String version;
    private Integer count;
    private Long amount;
}
