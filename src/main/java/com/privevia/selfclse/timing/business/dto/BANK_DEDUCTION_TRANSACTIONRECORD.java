package com.privevia.selfclse.timing.business.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.validator.constraints.NotBlank;

/**
 * @Description: 交易记录
 */
@Data
@Builder
@JsonPropertyOrder({"tradeType", "id", "serviceType", "payFee", "fee", "discountFee", "transTime"})
@NoArgsConstructor
@AllArgsConstructor
public class BANK_DEDUCTION_TRANSACTIONRECORD implements Serializable {

    //业务类型
    @NotNull
    private Integer tradeType;
    //交易编码
    @NotBlank
    private String id;
    //业务序号
    @NotNull
    private Integer serviceType;
    //应付金额
    @NotNull
    private Long payFee;
    //实付金额
    @NotNull
    private Long fee;
    //折扣金额
    @NotNull
    private Long discountFee;
    //交易时间
    @NotBlank
    private String transTime;

}
