/*
 * Carries one blacklist-record request as a flat set of nullable fields. Lombok generates
 * accessors, chained setters, a builder and both constructors, and Jackson writes the properties
 * in the listed order.
 */
package com.privevia.selfclse.timing.business.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.io.Serializable;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Accessors(chain = true)
@Builder
@JsonPropertyOrder({"payOrgId", "signChannel", "vehiclePlate", "vehiclePlateColor", "operateTime", "type", "cardId", "obuId", "status", "reason"})
public class ETCTS_SELFALLBLACK_REQ implements Serializable {
    // A fixed serialVersionUID keeps serialized instances readable across rebuilds. Changing it
    // breaks reading of older streams.
    private static final long serialVersionUID = 6997701539841730213L;
    private String payOrgId;//单位唯一标识
    private String signChannel;//签约渠道
    private String vehiclePlate;//车牌号
    private Integer vehiclePlateColor;//车牌颜色
    private String operateTime;//操作时间
    private Integer type;//黑名单类型
    private String cardId;//卡号
    private String obuId;//设备号
    private Integer status;//记录操作类型
    private String reason;//操作备注
}
