package com.privevia.selfclse.persistense.service;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.privevia.selfclse.persistense.beans.CardObuBlackInfo;
import com.privevia.selfclse.persistense.mapper.CardObuBlackInfoMapper;

@Service
public class CardObuBlackService {
    @Autowired
    private CardObuBlackInfoMapper cardObuBlackInfoMapper;

    /** Rows inserted in [start, end] (a null bound is open) with that send status (null: any). */
    public List<CardObuBlackInfo> findCardObuBlackInfo(Date start, Date end, Integer sendStatus) {
        return cardObuBlackInfoMapper.find(start, end, sendStatus);
    }

    /** The distinct non-null versions of the rows inserted in [start, end]. */
    public List<String> findVersion(Date start, Date end) {
        return cardObuBlackInfoMapper.findVersion(start, end);
    }
}
