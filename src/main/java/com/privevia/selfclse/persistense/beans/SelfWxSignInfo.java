package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** A WeChat self-service signing of a vehicle; updateTime selects the day it is packed in. */
@Data
public class SelfWxSignInfo {
    private Long id;
    private String payOrgId;
    private String idType;
    private String idNum;
    private String department;
    private String openId;
    private String vehiclePlateColor;
    private String vehiclePlate;
    private String signChannel;
    private Date wxSignTime;
    private String wxDeductMode;
    private String wxUserState;
    private String wxChannelType;
    private String wxCommonUseFlag;
    private Date wxEventCreateTime;
    private String wxTradeScene;
    private String signStatus;
    private Date updateTime;
}
