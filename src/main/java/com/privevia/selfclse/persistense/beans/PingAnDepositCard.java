package com.privevia.selfclse.persistense.beans;

import lombok.Data;

/** A PingAn deposit card and the vehicle it is bound to (bindStatus 1 = bound). */
@Data
public class PingAnDepositCard {
    private Long id;
    private String depositCardNo;
    private String vehiclePlate;
    private Integer vehiclePlateColor;
    private Integer bindStatus;
}
