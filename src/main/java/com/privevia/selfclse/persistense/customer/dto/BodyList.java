/*
 * Lombok @Data holder for one card entry of a customer-system reply; unlike CardInfo, codes such
 * as cardType, idType and state come in as Integer, and createTime and lastModifyTime stay
 * strings.
 */
package com.privevia.selfclse.persistense.customer.dto;

import lombok.Data;

/** One card of the customer system; times are yyyy-MM-dd'T'HH:mm:ss. */
@Data
public class BodyList {
    private String orgCode;
    private String vehiclePlate;
    private Integer vehiclePlateColor;
    private Integer vehicleClass;
    private String faceCardNum;
    private Integer cardType;
    private Integer idType;
    private String idNum;
    private Integer userProperties;
    private String tel;
    private Integer state;
    private String signChannel;
    private String createTime;
    private String lastModifyTime;
}
