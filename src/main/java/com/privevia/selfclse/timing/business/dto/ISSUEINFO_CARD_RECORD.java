/*
 * Holds one card issuance record as a Lombok data object with getters, setters, a builder and both
 * constructors, and the Jackson annotation fixes its JSON field order from agency code through
 * state.
 */
package com.privevia.selfclse.timing.business.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 名称：ISSUEINFO_CARD_RECORD
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonPropertyOrder({"agencyCode","vehiclePlateColor","vehiclePlate","vehicleClass","faceCardNum","cardType","idType"
        ,"idNum","userProperties","tel","state"})
public class ISSUEINFO_CARD_RECORD implements Serializable {
    private String agencyCode;
    private Integer vehiclePlateColor;
    private String vehiclePlate;
    private String vehicleClass;
    private String faceCardNum;
    private String cardType;
    private String idType;
    private String idNum;
    private String userProperties;
    private String tel;
    private String state;
    // This field is not named in the property order, so Jackson writes it after the eleven listed
    // fields.
    private String signChannel;
}
