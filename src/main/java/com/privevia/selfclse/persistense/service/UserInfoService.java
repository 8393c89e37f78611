/*
 * Reads the highest stored user version, and writes a batch of users under one version in a single
 * transaction, so one failed upsert rolls back the earlier ones.
 */
package com.privevia.selfclse.persistense.service;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.privevia.selfclse.persistense.beans.UserInfo;
import com.privevia.selfclse.persistense.mapper.UserInfoMapper;

@Service
public class UserInfoService {
    @Autowired
    private UserInfoMapper userInfoMapper;

    /** The highest stored version, or null. */
    public String getMaxVersion() {
        return userInfoMapper.getMaxVersion();
    }

    /** Upserts the users by userId with that version. */
    @Transactional
    public void insertOrUpdate(List<UserInfo> users, String version) {
        // Sets the version on the caller's own objects before each upsert; an empty list writes
        // nothing.
        for (UserInfo user : users) {
            user.setVersion(version);
            userInfoMapper.upsert(user);
        }
    }
}
