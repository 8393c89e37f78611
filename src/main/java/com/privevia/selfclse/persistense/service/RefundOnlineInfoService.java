package com.privevia.selfclse.persistense.service;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.privevia.selfclse.persistense.beans.RefundOnlineInfo;
import com.privevia.selfclse.persistense.common.enums.IsSupportRefundOnlineEnum;
import com.privevia.selfclse.persistense.mapper.RefundOnlineInfoMapper;

@Service
public class RefundOnlineInfoService {
    @Autowired
    private RefundOnlineInfoMapper refundOnlineInfoMapper;

    /** Refunds of pay orgs without online refund (and of unknown org AA) that have no refund result yet. */
    public List<RefundOnlineInfo> getNeedUploadResultFailList() {
        return refundOnlineInfoMapper.findWithoutResult(IsSupportRefundOnlineEnum.NOT.getCode());
    }
}
