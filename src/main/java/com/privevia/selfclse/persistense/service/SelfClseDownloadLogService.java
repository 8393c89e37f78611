/*
 * Looks up a single download log entry by version, type and business key, passing straight through
 * to SelfClseDownloadLogMapper.
 */
package com.privevia.selfclse.persistense.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.privevia.selfclse.persistense.beans.SelfClseDownloadLog;
import com.privevia.selfclse.persistense.mapper.SelfClseDownloadLogMapper;

@Service
public class SelfClseDownloadLogService {
    @Autowired
    private SelfClseDownloadLogMapper selfClseDownloadLogMapper;

    /** The log of that day, type and business key, or null. */
    public SelfClseDownloadLog findByVersion(String version, Integer type, String businessKey) {
        // The argument order matches the mapper's: version, type, businessKey.
        return selfClseDownloadLogMapper.findByVersion(version, type, businessKey);
    }
}
