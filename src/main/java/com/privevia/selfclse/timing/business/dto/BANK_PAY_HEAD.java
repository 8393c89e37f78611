/*
 * Describes one batch of deductions: message id, non-blank organization id, record count, total
 * amount, and the list of individual deduction entries.
 */
package com.privevia.selfclse.timing.business.dto;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The record list has no constraint, so it may be null and its entries go unchecked when the head
 * is validated.
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BANK_PAY_HEAD {
    /*报文标识号*/
    @NotNull
    private Long messageid;
    /*机构标识*/
    @NotBlank
    private String orgid;
    /*扣费笔数*/
    @NotNull
    private Integer count;
    /*扣费总金额*/
    @NotNull
    private Long amount;
    /*扣费记录*/
    private List<BANK_PAY_DEDUCTIONRECORD> deductionRecord;

}
