package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** A card/OBU blacklist entry waiting to be sent (sendStatus) to the clearing center. */
@Data
public class CardObuBlackInfo {
    private Long id;
    private String cardId;
    private String obuId;
    private Date cardBlackListCreationTime;
    private Integer cardBlackListType;
    private Date obuBlackListCreationTime;
    private Integer obuBlackListType;
    private Integer obuSign;
    private Integer userType;
    private Integer status;
    private String version;
    private Integer sendStatus;
    private Date insertTime;
}
