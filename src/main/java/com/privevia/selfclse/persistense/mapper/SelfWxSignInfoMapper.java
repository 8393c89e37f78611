/*
 * Reads the self_wx_sign_info rows of one pay org whose update_time falls in an inclusive time
 * window, in id order.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.SelfWxSignInfo;

@Mapper
public interface SelfWxSignInfoMapper {

    /**
     * BETWEEN includes both bounds, so a row stamped exactly at end is returned here and again by
     * a next window that starts at that same instant.
     */
    @Select("SELECT * FROM self_wx_sign_info WHERE pay_org_id = #{payOrgId} AND update_time BETWEEN #{start} AND #{end}"
            + " ORDER BY id")
    List<SelfWxSignInfo> selectByUpdateTime(@Param("start") Date start, @Param("end") Date end,
                                            @Param("payOrgId") String payOrgId);
}
