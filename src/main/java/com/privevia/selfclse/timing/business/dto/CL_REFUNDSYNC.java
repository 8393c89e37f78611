package com.privevia.selfclse.timing.business.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One record of the refund-sync download; names match RefundSyncInfo's properties.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CL_REFUNDSYNC implements Serializable {
    private String cardid;
    private String obuid;
    private Integer fee;
    private String recvtime;
}
