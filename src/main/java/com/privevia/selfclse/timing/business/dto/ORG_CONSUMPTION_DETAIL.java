/*
 * Holds one consumption record as a serializable bean. Lombok generates accessors,
 * equals/hashCode, both constructors and a builder. Jackson writes the fields in the listed order,
 * and Bean Validation marks which fields are required.
 */
package com.privevia.selfclse.timing.business.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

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
@JsonPropertyOrder({"tradeType","id","payFee","fee","discountFee","mediaType","obuId","etcCardId","transTime","vehicleId",
        "vehicleType","serviceType","description","passId"})
public class ORG_CONSUMPTION_DETAIL implements Serializable {
    @NotNull
    private Integer tradeType;
    @NotBlank
    private String id;
    @NotNull
    private Long payFee;
    @NotNull
    private Long fee;
    @NotNull
    private Long discountFee;
    @NotNull
    private Integer mediaType;
    // obuId, description and passId carry no constraint, so they may be null or blank.
    private String obuId;
    // Written to and read from JSON under the name cardId instead of the field name.
    @JsonProperty("cardId")
    private String etcCardId;
    @NotBlank
    private String transTime;
    @NotBlank
    private String vehicleId;
    @NotNull
    private Integer vehicleType;
    @NotNull
    private Integer serviceType;
    private String description;
    private String passId;
}
