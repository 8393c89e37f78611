/*
 * Upserts user_info rows keyed on user_id and reads the highest stored version. On a duplicate
 * key, every column except user_id is overwritten with the incoming values.
 */
package com.privevia.selfclse.persistense.mapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.UserInfo;

@Mapper
public interface UserInfoMapper {

    /** Insert, or update the user with the same userId. */
    @Insert("INSERT INTO user_info (user_id, user_name, user_type, id_type, id_num, tel, version) VALUES (#{userId},"
            + " #{userName}, #{userType}, #{idType}, #{idNum}, #{tel}, #{version}) ON DUPLICATE KEY UPDATE"
            + " user_name = VALUES(user_name), user_type = VALUES(user_type), id_type = VALUES(id_type),"
            + " id_num = VALUES(id_num), tel = VALUES(tel), version = VALUES(version)")
    int upsert(UserInfo user);

    /**
     * MAX over text; null on an empty table.
     */
    @Select("SELECT MAX(version) FROM user_info")
    String getMaxVersion();
}
