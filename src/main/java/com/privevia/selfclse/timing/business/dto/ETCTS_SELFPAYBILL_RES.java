/*
 * Holds one bill record and its deduction state as nullable wrapper fields. Lombok @Data generates
 * getters, setters, equals, hashCode and toString, and chain = true makes each setter return this
 * so calls can be chained.
 */
package com.privevia.selfclse.timing.business.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class ETCTS_SELFPAYBILL_RES implements Serializable {

    /**
     * Changing this value makes instances serialized earlier with Java serialization fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1567898L;

    private String id;//账单id

    private String payOrgId;//单位标识

    private String signChannel;//签约渠道

    private String vehicleId;//车牌号

    private String enstationName;//入库名称

    private String exstationName;//出库名称

    private String entime;//入库时间

    private String extime;//出库时间

    /**
     * This amount, deductionFee and payOrgServiceFee are Long, so an unset amount reads as null
     * rather than zero.
     */
    private Long fee;//订单金额

    private Integer deductionNumber;

    private Integer deductionStatus;//代扣状态

    private String deductionOrderNo;//代扣请求流水单号(自助订单号）

    private String deductionResultDesc;//代扣错误描述

    private String lastDeductionTime;//最新代扣时间

    private String deductionWay;

    private Long deductionFee;

    private Long payOrgServiceFee;

    private Integer allowedRepair;
}
