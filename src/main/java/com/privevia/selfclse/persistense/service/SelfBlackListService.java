/*
 * Returns every blacklist row of one pay org, straight from the mapper, with no paging and no
 * filter beyond the org.
 */
package com.privevia.selfclse.persistense.service;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.privevia.selfclse.persistense.beans.SelfBlackList;
import com.privevia.selfclse.persistense.mapper.SelfBlackListMapper;

@Service
public class SelfBlackListService {
    @Autowired
    private SelfBlackListMapper selfBlackListMapper;

    /** The whole blacklist of the org. */
    public List<SelfBlackList> findAllList(String payOrgId) {
        return selfBlackListMapper.findAllList(payOrgId);
    }
}
