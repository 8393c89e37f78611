/*
 * Wraps one issuance message: the sender org and message id, the card and OBU counts, then the
 * card and OBU record lists, all written by Jackson in that order.
 */
package com.privevia.selfclse.timing.business.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * 名称：ISSUEINFO_HEAD   发行数据
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonPropertyOrder({"orgid","messageid","cardCount","obuCount","issueCardRecords","issueObuRecords"})
public class ISSUEINFO_HEAD implements Serializable {
    private static final long serialVersionUID = 1L;
    private String orgid;
    private String messageid;
    // The no-arg constructor starts both counts at zero, and they are set apart from the sizes of
    // the record lists.
    private Integer cardCount = 0;
    private Integer obuCount = 0;
    private List<ISSUEINFO_CARD_RECORD> issueCardRecords;
    private List<ISSUEINFO_OBU_RECORD> issueObuRecords;
}
