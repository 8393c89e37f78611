/*
 * Passes straight through to DeductionTransactionInfoMapper. It updates deduction rows by list
 * number, loads them by day or by version list, and gives the row count and fee total of one send
 * monitor.
 */
package com.privevia.selfclse.persistense.service;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.privevia.selfclse.persistense.beans.DeductionTransactionInfo;
import com.privevia.selfclse.persistense.mapper.DeductionTransactionInfoMapper;

@Service
public class DeductionTransactionInfoService {
    @Autowired
    private DeductionTransactionInfoMapper deductionTransactionInfoMapper;

    /** Sets the non-null result fields on the row(s) with info's listNo. */
    public boolean update(DeductionTransactionInfo info) {
        // True when at least one row changed; false when no row carries that listNo.
        return deductionTransactionInfoMapper.updateByListNo(info) > 0;
    }

    /** The rows of every version of one day (yyyyMMdd). */
    public List<DeductionTransactionInfo> findByDateVersion(String day) {
        return deductionTransactionInfoMapper.findByDateVersion(day);
    }

    public List<DeductionTransactionInfo> findByDateVersionList(List<String> versions) {
        // A null or empty list returns at once, so the mapper is never called with an empty IN
        // list.
        if (versions == null || versions.isEmpty()) {
            // The shared empty list is immutable, so callers must not add to it.
            return Collections.emptyList();
        }
        return deductionTransactionInfoMapper.findByDateVersionList(versions);
    }

    public Integer counBySendMonitorId(Long sendMonitorId) {
        // Forwards to the mapper's countBySendMonitorId; the service method name is spelt
        // differently.
        return deductionTransactionInfoMapper.countBySendMonitorId(sendMonitorId);
    }

    public Long sumFeeBySendMonitorId(Long sendMonitorId) {
        return deductionTransactionInfoMapper.sumFeeBySendMonitorId(sendMonitorId);
    }
}
