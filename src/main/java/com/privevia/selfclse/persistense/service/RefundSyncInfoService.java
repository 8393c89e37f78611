package com.privevia.selfclse.persistense.service;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.privevia.selfclse.persistense.beans.RefundSyncInfo;
import com.privevia.selfclse.persistense.mapper.RefundSyncInfoMapper;

@Service
public class RefundSyncInfoService {
    @Autowired
    private RefundSyncInfoMapper refundSyncInfoMapper;

    /** Refund-sync rows received in [start, end) for group customers' cards. */
    public List<RefundSyncInfo> findlongYunListByRecvtime(Date start, Date end) {
        return refundSyncInfoMapper.findByRecvtime(start, end, true);
    }

    /** Refund-sync rows received in [start, end) for other cards or none. */
    public List<RefundSyncInfo> findNotlongYunListByRecvtime(Date start, Date end) {
        return refundSyncInfoMapper.findByRecvtime(start, end, false);
    }
}
