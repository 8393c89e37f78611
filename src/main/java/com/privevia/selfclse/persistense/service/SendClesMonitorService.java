package com.privevia.selfclse.persistense.service;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.privevia.selfclse.persistense.beans.RefundOnlineResultInfo;
import com.privevia.selfclse.persistense.beans.SendClesMonitor;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.mapper.CardObuBlackInfoMapper;
import com.privevia.selfclse.persistense.mapper.RefundOnlineResultInfoMapper;
import com.privevia.selfclse.persistense.mapper.SendClesMonitorMapper;

@Service
public class SendClesMonitorService {
    @Autowired
    private SendClesMonitorMapper sendClesMonitorMapper;
    @Autowired
    private RefundOnlineResultInfoMapper refundOnlineResultInfoMapper;
    @Autowired
    private CardObuBlackInfoMapper cardObuBlackInfoMapper;

    public String getMaxVersion(Integer sendFileType) {
        return sendClesMonitorMapper.getMaxVersion(sendFileType);
    }

    /** Matching rows, newest first. */
    public List<SendClesMonitor> findByCondition(String orgid, String version, Integer sendFileType) {
        return sendClesMonitorMapper.findByCondition(orgid, version, sendFileType);
    }

    public int save(SendClesMonitor monitor) {
        return sendClesMonitorMapper.insert(monitor);
    }

    /** Saves the monitor and its refund result, linked by the monitor id. */
    @Transactional
    public void saveRefundOnlineResult(SendClesMonitor monitor) {
        sendClesMonitorMapper.insert(monitor);
        RefundOnlineResultInfo info = monitor.getRefundOnlineResultInfo();
        if (info != null) {
            info.setSendMonitorId(monitor.getId());
            refundOnlineResultInfoMapper.insert(info);
        }
    }

    /**
     * Saves the monitor and marks as sent the blacklist rows of the version (if not null) whose insert time lies in
     * [startTime, endTime] (a null bound is open), the rows CardObuBlackService.findCardObuBlackInfo returned.
     */
    @Transactional
    public void saveMonitorAndUpdateBlackState(SendClesMonitor monitor, String version, Date startTime, Date endTime) {
        sendClesMonitorMapper.insert(monitor);
        cardObuBlackInfoMapper.updateSendStatus(version, startTime, endTime, SendStatusEnum.HAD_SEND.getCode());
    }
}
