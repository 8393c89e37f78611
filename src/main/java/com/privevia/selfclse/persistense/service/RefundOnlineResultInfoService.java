package com.privevia.selfclse.persistense.service;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.privevia.selfclse.persistense.beans.RefundOnlineResultInfo;
import com.privevia.selfclse.persistense.mapper.RefundOnlineResultInfoMapper;

@Service
public class RefundOnlineResultInfoService {
    @Autowired
    private RefundOnlineResultInfoMapper refundOnlineResultInfoMapper;

    /** Results inserted in [start, end) for group customers' cards. */
    public List<RefundOnlineResultInfo> findlongYunListByInsertTime(Date start, Date end) {
        return refundOnlineResultInfoMapper.findByInsertTime(start, end, true);
    }

    /** Results inserted in [start, end) for other cards or none. */
    public List<RefundOnlineResultInfo> findNotlongYunListByInsertTime(Date start, Date end) {
        return refundOnlineResultInfoMapper.findByInsertTime(start, end, false);
    }
}
