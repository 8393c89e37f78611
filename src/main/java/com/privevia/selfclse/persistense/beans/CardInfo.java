package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** An issued card; faceCardNum is the key. customerName is no column, a report query fills it. */
@Data
public class CardInfo {
    private Long id;
    private String faceCardNum;
    private String agencyCode;
    private String payOrgId;
    private String cardType;
    private String vehiclePlate;
    private String vehiclePlateColor;
    private String vehicleClass;
    private String idType;
    private String idNum;
    private String userProperties;
    private String tel;
    private String state;
    private String signChannel;
    private String depositCardNo;
    private String csUpdateVersion;
    private Integer hadCreateSendFile;
    private Date insertTime;
    private Date lastUpdateTime;
    private String customerName;
}
