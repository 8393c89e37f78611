/*
 * Lombok @Data row holder; a vehicle is identified by its plate plus an Integer plate colour, and
 * type and status are Integer codes.
 */
package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** An entry of a pay org's self-service blacklist. */
@Data
public class SelfBlackList {
    private Long id;
    private String payOrgId;
    private String signChannelCode;
    private String vehiclePlate;
    private Integer vehiclePlateColor;
    private Date operateTime;
    private Integer type;
    private String cardNo;
    private String obuId;
    private Integer status;
    private String reason;
}
