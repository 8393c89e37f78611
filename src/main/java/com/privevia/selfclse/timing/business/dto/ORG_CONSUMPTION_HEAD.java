package com.privevia.selfclse.timing.business.dto;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Head of a pass-transaction file (downloaded, and re-packed per pay organisation).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ORG_CONSUMPTION_HEAD implements Serializable {
    private String orgid;
    private String messageid;
    private Integer count;
    private Long amount;
    private List<ORG_CONSUMPTION_DETAIL> transaction;
}
