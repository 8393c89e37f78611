/*
 * Holds a serializable header of totals for an orgid and send date, plus a list of send-record
 * entries. Lombok generates the accessors and builder, and Jackson writes the fields in the listed
 * order.
 */
package com.privevia.selfclse.timing.business.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.validator.constraints.NotBlank;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonPropertyOrder({"orgid","sendDate","totalCount","totalAmount","totalPayCount","totalPayAmount","sendRecord"})
public class ORG_DAYCHECK_HEAD implements Serializable {
    @NotBlank
    private String orgid;
    @NotBlank
    private String sendDate;
    @NotNull
    private Integer totalCount;
    @NotNull
    private Long totalAmount;
    @NotNull
    private Integer totalPayCount;
    @NotNull
    private Long totalPayAmount;
    // Has no constraint, so a null or empty list still passes validation. Nothing here checks the
    // totals above against its entries.
    private List<ORG_DAYCHECK_SENDRECORD> sendRecord;
}
