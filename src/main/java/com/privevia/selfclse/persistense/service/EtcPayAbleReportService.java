package com.privevia.selfclse.persistense.service;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.privevia.selfclse.persistense.beans.EtcPayAbleReport;
import com.privevia.selfclse.persistense.mapper.EtcPayAbleReportMapper;

@Service
public class EtcPayAbleReportService {
    @Autowired
    private EtcPayAbleReportMapper etcPayAbleReportMapper;

    /** payCode, count and fee sum of the org's deductions with versions between the two; null if none. */
    public EtcPayAbleReport staticPayResult(String payCode, String startVersion, String endVersion) {
        return etcPayAbleReportMapper.staticPayResult(payCode, startVersion, endVersion);
    }

    /** Count and fee sum (both non-null) of the org's refunds in [start, end). */
    public EtcPayAbleReport staticRefundResult(String payCode, Date start, Date end) {
        return etcPayAbleReportMapper.staticRefundResult(payCode, start, end);
    }

    /** Insert, or update the row of the same payCode and staticDate. */
    public void saveOrUpdate(EtcPayAbleReport report) {
        etcPayAbleReportMapper.saveOrUpdate(report);
    }

    public Date selectMaxStaticDate(String payCode) {
        return etcPayAbleReportMapper.selectMaxStaticDate(payCode);
    }
}
