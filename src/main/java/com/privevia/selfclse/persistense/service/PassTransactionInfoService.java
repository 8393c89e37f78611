/*
 * Gives the number of pass-transaction rows of one send monitor and their fee total, straight from
 * the mapper.
 */
package com.privevia.selfclse.persistense.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.privevia.selfclse.persistense.mapper.PassTransactionInfoMapper;

@Service
public class PassTransactionInfoService {
    @Autowired
    private PassTransactionInfoMapper passTransactionInfoMapper;

    /**
     * Forwards to the mapper's countBySendMonitorId; the service method name is spelt differently.
     */
    public Integer counBySendMonitorId(Long sendMonitorId) {
        return passTransactionInfoMapper.countBySendMonitorId(sendMonitorId);
    }

    public Long sumFeeBySendMonitorId(Long sendMonitorId) {
        return passTransactionInfoMapper.sumFeeBySendMonitorId(sendMonitorId);
    }
}
