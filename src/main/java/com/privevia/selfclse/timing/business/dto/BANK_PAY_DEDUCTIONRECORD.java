/*
 * Carries one deduction entry: a non-blank id, a non-null fee and a non-null transaction time held
 * as a string.
 */
package com.privevia.selfclse.timing.business.dto;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals/hashCode, a builder, and both empty and all-field
 * constructors.
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BANK_PAY_DEDUCTIONRECORD {
    /*扣费记录Id*/
    @NotBlank
    private String id;
    /*扣费金额*/
    @NotNull
    private Long fee;
    /*扣费时间*/
    @NotNull
    private String transTime;

}
