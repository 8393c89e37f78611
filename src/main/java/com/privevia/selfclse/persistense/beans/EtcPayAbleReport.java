package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** ETC payable report of one pay org (payCode) and statistic day: receipts minus refunds. */
@Data
public class EtcPayAbleReport {
    private Long id;
    private String payCode;
    private Integer etcTradeCount;
    private Long etcTradeMoney;
    private Integer refundTradeCount;
    private Long refundTradeMoney;
    private Long paySumMoney;
    private Date staticDate;
    private Date createTime;
}
