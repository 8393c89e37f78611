/*
 * Holds one OBU issuance record (agency, plate and colour, vehicle class, OBU serial and type, ID
 * document, owner attributes, phone, state, sign channel) as a serializable value whose accessors,
 * builder and constructors Lombok generates.
 */
package com.privevia.selfclse.timing.business.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * Jackson writes the eleven listed properties in this order, and signChannel, being unlisted,
 * comes after them.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonPropertyOrder({"agencyCode", "vehiclePlateColor", "vehiclePlate", "vehicleClass", "serialNumber", "obuType", "idType", "idNum", "userProperties", "tel", "state"})
public class ISSUEINFO_OBU_RECORD implements Serializable {

    //发行机构
    private String agencyCode;
    //车牌颜色
    private Integer vehiclePlateColor;
    //车牌
    private String vehiclePlate;
    //车型
    private String vehicleClass;
    //OBU序列号
    private String serialNumber;
    //OBU类型
    private String obuType;
    //ID证件类型
    private String idType;
    //ID证件号码
    private String idNum;
    //用户属性(车主属性)
    private String userProperties;
    //电话
    private String tel;
    //状态
    private String state;
    //签约通道
    private String signChannel;

}
