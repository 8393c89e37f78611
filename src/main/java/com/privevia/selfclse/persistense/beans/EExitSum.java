package com.privevia.selfclse.persistense.beans;

import java.util.Date;

import lombok.Data;

/** One imported TB_EExitSum summary file; (orgId, statisDate, batchNo) marks the file as imported. */
@Data
public class EExitSum {
    private Long id;
    private String orgId;
    private String statisDate;
    private Long batchNo;
    private Long eExitCnt;
    private Long eExitETCMoneySum;
    private Date insertTime;

    // The handler calls these exact names (Lombok would write getEExitCnt); Lombok then skips its own.
    public Long geteExitCnt() {
        return eExitCnt;
    }

    public void seteExitCnt(Long eExitCnt) {
        this.eExitCnt = eExitCnt;
    }

    public Long geteExitETCMoneySum() {
        return eExitETCMoneySum;
    }

    public void seteExitETCMoneySum(Long eExitETCMoneySum) {
        this.eExitETCMoneySum = eExitETCMoneySum;
    }
}
