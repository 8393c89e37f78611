/*
 * Lombok @Data row holder for one exit transaction; every field is a boxed type, a String or a
 * Date, so any value a line lacks stays null.
 */
package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** An ETC exit transaction: one line of a TB_EExit detail file from the clearing center. */
@Data
public class EExit {
    private Long id;
    private String listNo;
    private Long batchNo;
    private Integer eexitType;
    private String inLaneType;
    private String inroadNo;
    private String inStationNo;
    private String inStationName;
    private String inLaneNo;
    private Date inOpTime;
    private String laneType;
    private String roadNo;
    private String stationID;
    private String stationName;
    private String laneNo;
    private Integer vehType;
    private String vehPlate;
    private Date opTime;
    private String clearTargetDate;
    private String payCardID;
    private Integer payCardType;
    private String cardAreaNo;
    private String etcTradeNo;
    private Long preBalance;
    private Long payCardBalance;
    private Long etcMoney;
    private Long pdIscountToll;
    /**
     * Short rather than Integer, so this discount only holds values up to 32767.
     */
    private Short payCardDiscount;
    private String etcTac;
    private String tradType;
    private String etcTermCode;
    private String etcTermTradNo;
    private String obuAreaNo;
    private String obuId;
    private String orgId;
    /**
     * statisDate and clearTargetDate are kept as strings, unlike inOpTime and opTime, so no date
     * parsing or date comparison applies to them here.
     */
    private String statisDate;
    private String payOrgId;
    private Integer hadCreateSendFile;
    private Date insertTime;
}
