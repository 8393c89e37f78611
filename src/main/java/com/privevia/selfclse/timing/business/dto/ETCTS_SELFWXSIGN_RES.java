/*
 * Serializable holder for one WeChat signing record: user ID, province, openId, vehicle plate,
 * payment org and WeChat signing state, all as strings. Lombok generates accessors, builder and
 * constructors, and Jackson writes the JSON properties in the fixed order listed.
 */
package com.privevia.selfclse.timing.business.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * Chained accessors make each setter return this, so setters can be strung together like the
 * builder.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Accessors(chain = true)
@JsonPropertyOrder({"idType","idNum",
        "department","openId","vehiclePlateColor","vehiclePlate"
        ,"payOrgId","signChannel","wxSignTime","wxDeductMode"
        ,"wxUserState","wxChannelType","wxCommonUseFlag"
        ,"wxEventCreateTime","wxTradeScene","signStatus"})
public class ETCTS_SELFWXSIGN_RES implements Serializable {

    // A fixed serialVersionUID lets saved instances still deserialize after recompiling, provided
    // the fields stay compatible.
    private static final long serialVersionUID = 7234368453452249666L;

    private String idType; // 用户证件类型
    private String idNum; // 用户证件号码
    private String department; // 省份代码
    private String openId; // openId 用户微信openid
    private String vehiclePlateColor; // 车牌颜色
    private String vehiclePlate; // 车牌号码
    private String payOrgId; // 支付机构标识
    private String signChannel; // 签约渠道
    // Both timestamps stay unparsed strings, so no format is checked here.
    private String wxSignTime; // 微信签约时间
    private String wxDeductMode; // 扣费方式
    private String wxUserState; // 微信用户签约状态
    private String wxChannelType; // 微信渠道类型
    private String wxCommonUseFlag; // 是否常用
    private String wxEventCreateTime; // 事件创建时间
    private String wxTradeScene; // 交易场景
    private String signStatus ; // 签约状态

}
