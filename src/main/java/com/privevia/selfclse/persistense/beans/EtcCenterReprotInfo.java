package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** ETC operation-centre payable report row of one payment channel and statistic day. */
@Data
public class EtcCenterReprotInfo {
    private Long id;
    private String payCode;
    private String payName;
    private Integer etcTradeCount;
    private Long etcTradeMoney;
    private Integer refundTradeCount;
    private Long refundTradeMoney;
    private Long paySumMoney;
    private Date staticDate;
    private Date createTime;
}
