package com.privevia.selfclse.persistense.beans;

import lombok.Data;

import java.util.Date;

/**
 * A bank deduction result waiting to be copied onto its deduction transaction (isSyncSuccess 0 = not yet).
 */
@Data
public class SCDeductionResult {
    private Long id;
    private String listNo;
    private Long amt;
    private Date chargeBackTime;
    private String orgId;
    private String vehiclePlate;
    private Integer vehiclePlateColor;
    private Integer isSyncSuccess;
    private Date updateTime;
}
