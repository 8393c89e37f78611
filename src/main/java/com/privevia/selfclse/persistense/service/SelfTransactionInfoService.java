/*
 * Lists self-service transactions of one sign channel, passing two time windows straight through
 * to SelfTransactionInfoMapper.
 */
package com.privevia.selfclse.persistense.service;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.privevia.selfclse.persistense.beans.SelfTransactionInfo;
import com.privevia.selfclse.persistense.mapper.SelfTransactionInfoMapper;

@Service
public class SelfTransactionInfoService {
    @Autowired
    private SelfTransactionInfoMapper selfTransactionInfoMapper;

    /**
     * start/end and partStart/partEnd are separate windows, handed to the mapper unchanged and in
     * the same order; all four dates reach the query.
     */
    public List<SelfTransactionInfo> selectBySignChannelAndBetweenTime(String signChannel, Date start, Date end,
                                                                       Date partStart, Date partEnd) {
        return selfTransactionInfoMapper.selectBySignChannelAndBetweenTime(signChannel, start, end, partStart, partEnd);
    }
}
