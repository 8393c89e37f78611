/*
 * Lombok @Data row holder; counts are Integer and money values Long, and any of them is null until
 * set.
 */
package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** Group-customer payable report row of one statistic day. */
@Data
public class GroupAccountsPayableInfo {
    private Long id;
    private String customerName;
    private String idNum;
    /**
     * Integer id type, the same type as GroupCustomerInfo.idType.
     */
    private Integer idType;
    private Integer depositCardCount;
    private Long depositCardMoney;
    private Integer debitCardTradeCount;
    private Long debitCardTradeMoney;
    private Date staticDate;
    private Date createTime;
}
