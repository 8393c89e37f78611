/*
 * Lists the online refunds of one sign channel within an inclusive time window, straight from
 * SelfRefundOnlineInfoMapper.
 */
package com.privevia.selfclse.persistense.service;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.privevia.selfclse.persistense.beans.SelfRefundOnlineInfo;
import com.privevia.selfclse.persistense.mapper.SelfRefundOnlineInfoMapper;

@Service
public class SelfRefundOnlineInfoService {
    @Autowired
    private SelfRefundOnlineInfoMapper selfRefundOnlineInfoMapper;

    /** Refunds of the sign channel refunded in [start, end]. */
    public List<SelfRefundOnlineInfo> selectBySignChannelAndBetweenTime(String signChannel, Date start, Date end) {
        // Both bounds are inclusive, so a refund stamped exactly at end also falls into a window
        // that starts there.
        return selfRefundOnlineInfoMapper.selectBySignChannelAndBetweenTime(signChannel, start, end);
    }
}
