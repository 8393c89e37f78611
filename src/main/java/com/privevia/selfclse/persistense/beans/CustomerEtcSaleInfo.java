package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/**
 * Big-customer ETC sales of one statistic day. A deduction is in province when its transaction id (province_id)
 * starts with the province code of the card (the first two digits of the face number).
 */
@Data
public class CustomerEtcSaleInfo {
    private Long id;
    private String customerName;
    private String idNum;
    private Integer idType;
    private Integer inProvinceCount;
    private Long inProvinceMoney;
    private Integer outProvinceCount;
    private Long outProvinceMoney;
    private Date staticDate;
}
