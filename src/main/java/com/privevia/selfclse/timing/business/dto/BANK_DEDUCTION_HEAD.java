/*
 * Holds a deduction file's head values and its list of transaction records. Lombok generates the
 * accessors, equals/hashCode, a builder, and both a no-argument and an all-argument constructor.
 */
package com.privevia.selfclse.timing.business.dto;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Head of a deduction file downloaded from the clearing centre.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BANK_DEDUCTION_HEAD implements Serializable {
    private String orgid;
    private String messageid;
    private Integer count;
    private Long amount;
    private List<BANK_DEDUCTION_TRANSACTION> transaction;
}
