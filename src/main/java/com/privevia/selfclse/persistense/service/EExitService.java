package com.privevia.selfclse.persistense.service;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.privevia.selfclse.persistense.beans.EExit;
import com.privevia.selfclse.persistense.common.enums.HadCreateSendFileEnum;
import com.privevia.selfclse.persistense.mapper.EExitMapper;

@Service
public class EExitService {
    @Autowired
    private EExitMapper eExitMapper;

    /** The pay org's exit transactions inserted up to time and not yet packed into a send file. */
    public List<EExit> findNeedGenerateFileList(String payOrgId, Date time) {
        return eExitMapper.findByPayOrg(payOrgId, HadCreateSendFileEnum.NOT_CREATE.getCode(), time);
    }
}
