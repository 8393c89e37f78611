/*
 * Lombok @Data row holder for an OBU; unlike CardInfo it has no insert or update time and no
 * customer name, and its version is a plain string.
 */
package com.privevia.selfclse.persistense.beans;

import lombok.Data;

/** An issued OBU; serialNumber is the key. */
@Data
public class ObuInfo {
    private Long id;
    private String serialNumber;
    private String agencyCode;
    private String payOrgId;
    private String obuType;
    private String vehiclePlate;
    private String vehiclePlateColor;
    private String vehicleClass;
    private String idType;
    private String idNum;
    private String userProperties;
    private String tel;
    private String state;
    private String signChannel;
    private String version;
    /**
     * Boxed Integer flag, null until set.
     */
    private Integer hadCreateSendFile;
}
