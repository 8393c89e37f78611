/*
 * Serializable holder for one refund record; Lombok generates getters, setters, toString, equals
 * and hashCode over every field, so the class has no logic of its own.
 */
package com.privevia.selfclse.timing.business.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * With chain = true each setter returns this, so new
 * ETCTS_SELFREFUNDBILL_RES().setId(a).setPayId(b) builds an instance in one expression.
 */
@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class ETCTS_SELFREFUNDBILL_RES implements Serializable {
	private static final long serialVersionUID = 19876568L;

	private String id;

	private String payOrgId;
	
	private String signChannel;

	private String unpayId;
	
	private String payId;
	
	private String vehicleId;
	
	private String enstationName;
	
	private String exstationName;
	
	/**
	 * Times are plain strings; this class checks no format.
	 */
	private String entime;
	
	private String extime;

	private String deductionOrderNo;
	
	private String deductionWay;
	
	/**
	 * Amounts and status use wrapper types, so null means unset, distinct from zero.
	 */
	private Long deductionFee;
	
	private Long refundfee;
	
	private Integer applyStatus;
	
	private Long realityRefundAmt;
	
	private String financialRefundType;
	
	private String mchRefundOrderNo;
	
	private String refundResultDesc;
	
	private String refundTime;

}
