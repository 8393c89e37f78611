package com.privevia.selfclse.timing.business.dto;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 上传跨省联机退款申请
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BANK_REFUNDONLINE {
    /*交易类型*/
    @NotBlank(message = "交易类型 不能为空")
    private String transactionType;
    /*跨省情况*/
    @NotBlank(message = "跨省情况 不能为空")
    private String provinceType;
    /*退款流水号*/
    @NotBlank(message = "退款流水号 不能为空")
    private String unpayId;
    /*原支付流水号*/
    @NotBlank(message = "原支付流水号 不能为空")
    private String payId;
    /*退款申请时间*/
    @NotBlank(message = "退款申请时间 不能为空")
    @Pattern(regexp = "[1-9][0-9]{3}-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1])T(20|21|22|23|[0-1][0-9]):[0-5][0-9]:[0-5][0-9]", message = "applytime需要满足时间格式YYYY-MM-DDTHH:mm:ss")
    private String applyTime;
    /*退款金额*/
    @NotNull(message = "退款金额 不能为空")
    @Min(value = 0, message = "fee  取值不能小于0")
    private Integer fee;
    /*退款标题*/
    @NotBlank(message = "退款标题 不能为空")
    private String title;
    /*退费工单编号*/
    @NotBlank(message = "退费工单编号 不能为空")
    private String orderId;
    /*卡编码*/
    private String cardId;
    /*OBU编码*/
    private String obuId;
    /*车牌号码*/
    private String plateNum;
    /*车牌颜色*/
    private Integer plateColor;
    /*车型*/
    private Integer vehicleType;


}
