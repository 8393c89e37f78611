/*
 * Lists all pay orgs, passing straight through to SelfPayOrgInfoMapper, so callers may add to or
 * remove from the list.
 */
package com.privevia.selfclse.persistense.service;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.privevia.selfclse.persistense.beans.SelfPayOrgInfo;
import com.privevia.selfclse.persistense.mapper.SelfPayOrgInfoMapper;

@Service
public class SelfPayOrgInfoService {
    @Autowired
    private SelfPayOrgInfoMapper selfPayOrgInfoMapper;

    /** All pay orgs, as a modifiable list. */
    public List<SelfPayOrgInfo> getAllList() {
        return selfPayOrgInfoMapper.getAllList();
    }
}
