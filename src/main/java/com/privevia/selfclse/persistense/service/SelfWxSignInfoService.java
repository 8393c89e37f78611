/*
 * Lists one pay org's sign rows updated within an inclusive window, through
 * SelfWxSignInfoMapper.selectByUpdateTime.
 */
package com.privevia.selfclse.persistense.service;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.privevia.selfclse.persistense.beans.SelfWxSignInfo;
import com.privevia.selfclse.persistense.mapper.SelfWxSignInfoMapper;

@Service
public class SelfWxSignInfoService {
    @Autowired
    private SelfWxSignInfoMapper selfWxSignInfoMapper;

    /** Signings of the org updated in [start, end]. */
    public List<SelfWxSignInfo> selectWxSignInfoByUpdateTime(Date start, Date end, String payOrgId) {
        // Same argument order as the mapper: start, end, then payOrgId.
        return selfWxSignInfoMapper.selectByUpdateTime(start, end, payOrgId);
    }
}
