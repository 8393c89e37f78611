package com.privevia.selfclse.persistense.service;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.privevia.selfclse.persistense.beans.BigCustomerDetailInfo;
import com.privevia.selfclse.persistense.beans.BigCustomerTransaction;
import com.privevia.selfclse.persistense.beans.CardInfo;
import com.privevia.selfclse.persistense.mapper.BigCustomerInfoMapper;

/** Big-customer traffic detail and transaction statistic; each day's rows replace the old ones. */
@Service
public class BigCustomerInfoService {
    @Autowired
    private BigCustomerInfoMapper bigCustomerInfoMapper;

    /** The detail row of the latest statistic day, or null. */
    public BigCustomerDetailInfo queryMaxBigCustomerDetailInfo() {
        return bigCustomerInfoMapper.queryMaxBigCustomerDetailInfo();
    }

    /** The deductions of the versions that have a card, as detail rows. */
    public List<BigCustomerDetailInfo> findByDateVersionList(List<String> versions) {
        return bigCustomerInfoMapper.findByDateVersionList(versions);
    }

    public List<CardInfo> querybigCustomerCardList() {
        return bigCustomerInfoMapper.querybigCustomerCardList();
    }

    @Transactional
    public void insertOrUpdateBigCustomerDetailReport(List<BigCustomerDetailInfo> list, Date staticDate) {
        bigCustomerInfoMapper.deleteDetail(staticDate);
        for (BigCustomerDetailInfo info : list) {
            info.setStaticDate(staticDate);
            bigCustomerInfoMapper.insertDetail(info);
        }
    }

    /** Per customer, count and fee sum of the day's detail rows. */
    public List<BigCustomerTransaction> queryBigCustomerByDate(Date staticDate) {
        return bigCustomerInfoMapper.queryBigCustomerByDate(staticDate);
    }

    @Transactional
    public void insertOrUpdateBigCustomerTransactionReport(Date staticDate, List<BigCustomerTransaction> list) {
        bigCustomerInfoMapper.deleteTransaction(staticDate);
        for (BigCustomerTransaction transaction : list) {
            transaction.setStaticDate(staticDate);
            bigCustomerInfoMapper.insertTransaction(transaction);
        }
    }
}
