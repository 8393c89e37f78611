package com.privevia.selfclse.persistense.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.privevia.selfclse.persistense.mapper.RuleMapper;

@Service
public class RuleService {
    @Autowired
    private RuleMapper ruleMapper;

    /**
     * Next message id of the key (an org code): 1, 2, 3, ... kept per key in the database. The upsert locks the
     * counter row until commit, so concurrent callers get distinct ids.
     */
    @Transactional
    public String generateMessageId(String key) {
        ruleMapper.increment(key);
        return String.valueOf(ruleMapper.current(key));
    }
}
