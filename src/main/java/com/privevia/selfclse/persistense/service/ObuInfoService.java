package com.privevia.selfclse.persistense.service;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.privevia.selfclse.persistense.beans.ObuInfo;
import com.privevia.selfclse.persistense.common.enums.HadCreateSendFileEnum;
import com.privevia.selfclse.persistense.mapper.ObuInfoMapper;

@Service
public class ObuInfoService {
    @Autowired
    private ObuInfoMapper obuInfoMapper;

    /** The highest stored version, or null. */
    public String getMaxVersion() {
        return obuInfoMapper.getMaxVersion();
    }

    /** Upserts the OBUs by serial number with that version, as not yet packed into an issue file. */
    @Transactional
    public void insertOrUpdate(List<ObuInfo> obus, String version) {
        for (ObuInfo obu : obus) {
            obu.setVersion(version);
            obu.setHadCreateSendFile(HadCreateSendFileEnum.NOT_CREATE.getCode());
            obuInfoMapper.upsert(obu);
        }
    }

    /** OBUs not yet packed into an issue file. */
    public List<ObuInfo> findNeedGenerateFileList(Date now) {
        return obuInfoMapper.findNeedGenerateFileList(HadCreateSendFileEnum.NOT_CREATE.getCode());
    }
}
