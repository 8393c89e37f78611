package com.privevia.selfclse.persistense.service;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.privevia.selfclse.persistense.beans.EExit;
import com.privevia.selfclse.persistense.beans.EExitSum;
import com.privevia.selfclse.persistense.mapper.EExitMapper;
import com.privevia.selfclse.persistense.mapper.EExitSumMapper;

@Service
public class EExitSumService {
    @Autowired
    private EExitSumMapper eExitSumMapper;
    @Autowired
    private EExitMapper eExitMapper;

    /** The summary of that file, or null if it has not been imported. */
    public EExitSum findByCondition(String orgId, String statisDate, Long batchNo) {
        return eExitSumMapper.find(orgId, statisDate, batchNo);
    }

    /** Saves the summary and its detail rows in one transaction. */
    @Transactional
    public void batchSave(EExitSum sum, List<EExit> details) {
        eExitSumMapper.insert(sum);
        for (EExit eExit : details) {
            eExitMapper.insert(eExit);
        }
    }
}
