package com.privevia.selfclse.persistense.beans;

import lombok.Data;

/** A user (account holder) of the user information service; userId is the key. */
@Data
public class UserInfo {
    private Long id;
    private String userId;
    private String userName;
    private String userType;
    private String idType;
    private String idNum;
    private String tel;
    private String version;
}
