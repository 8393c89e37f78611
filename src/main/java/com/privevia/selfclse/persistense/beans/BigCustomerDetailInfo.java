package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** A deduction made with a big-customer card, with its vehicle and customer data, per statistic day. */
@Data
public class BigCustomerDetailInfo {
    private Long id;
    private String listNo;
    private String cardId;
    private String obuId;
    private Integer serviceType;
    private Date transTime;
    private String enstationName;
    private String exstationName;
    private Date entime;
    private Date extime;
    private Long fee;
    private Long discountFee;
    private String payOrgId;
    private Integer customType;
    private String vehiclePlateColor;
    private String vehiclePlate;
    private String idType;
    private String idNum;
    private String customerName;
    private Date staticDate;
}
