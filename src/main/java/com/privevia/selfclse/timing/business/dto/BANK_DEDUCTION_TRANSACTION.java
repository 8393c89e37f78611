package com.privevia.selfclse.timing.business.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.validator.constraints.NotBlank;

/**
 * @Description: 交易对象
 */
@Data
@Builder
@JsonPropertyOrder({"id", "vehicleId", "fee", "mediaType", "cardId", "obuId", "transactionRecord"})
@NoArgsConstructor
@AllArgsConstructor
public class BANK_DEDUCTION_TRANSACTION implements Serializable {

    //交易编码
    @NotBlank
    private String id;
    //车牌号码
    @NotBlank
    private String vehicleId;
    //金额
    @NotNull
    private Long fee;
    //介质类型
    @NotNull
    private Integer mediaType;
    //卡号
    @NotBlank
    private String cardId;
    //OBU号
    @NotBlank
    private String obuId;
    //入口收费站名称
    private String enstationName;
    //出口收费站名称
    private String exstationName;
    //入口时间
    private String entime;
    //出口时间
    private String extime;
    //备用字段1
    private String backup1;
    //备用字段2
    private String backup2;
    //业务数量
    private Integer serviceType;
    //交易记录
    private List<BANK_DEDUCTION_TRANSACTIONRECORD> transactionRecord;

}
