/*
 * Reads self refund online rows for one sign channel whose refund_time falls in a time window.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.SelfRefundOnlineInfo;

@Mapper
public interface SelfRefundOnlineInfoMapper {

    /**
     * BETWEEN includes both ends, unlike the half-open windows of the refund sync queries, so a
     * row refunded exactly at end is returned.
     */
    @Select("SELECT * FROM self_refund_online_info WHERE sign_channel = #{signChannel}"
            + " AND refund_time BETWEEN #{start} AND #{end} ORDER BY id")
    List<SelfRefundOnlineInfo> selectBySignChannelAndBetweenTime(@Param("signChannel") String signChannel,
                                                                 @Param("start") Date start, @Param("end") Date end);
}
