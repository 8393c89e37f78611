/*
 * Stores refund sync rows and lists them by receive time, split by whether the card belongs to a
 * group customer. The last 16 characters of cardid are matched against card_info.face_card_num,
 * and the holder's id type and number against group_customer_info. The window includes start and
 * excludes end, so back-to-back windows do not overlap.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.RefundSyncInfo;

@Mapper
public interface RefundSyncInfoMapper {

    /**
     * The generated key is set on info. recvtime, not insert_time, drives both findByRecvtime and
     * the refund totals in EtcPayAbleReportMapper.
     */
    @Insert("INSERT INTO refund_sync_info (send_monitor_id, cardid, obuid, fee, recvtime, pay_org_id, org_id, message_id,"
            + " req_file_name, version, had_create_send_file, insert_time) VALUES (#{sendMonitorId}, #{cardid}, #{obuid},"
            + " #{fee}, #{recvtime}, #{payOrgId}, #{orgId}, #{messageId}, #{reqFileName}, #{version},"
            + " #{hadCreateSendFile}, #{insertTime})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(RefundSyncInfo info);

    /** Rows received in [start, end) whose card is (longYun) or is not a group customer's card. */
    @Select("<script>SELECT * FROM refund_sync_info r WHERE recvtime &gt;= #{start} AND recvtime &lt; #{end}"
            + " AND <if test='!longYun'>NOT</if> EXISTS (SELECT 1 FROM card_info c JOIN group_customer_info g"
            + " ON g.id_num = c.id_num AND g.id_type = c.id_type"
            + " WHERE c.face_card_num = RIGHT(r.cardid, 16)) ORDER BY id</script>")
    List<RefundSyncInfo> findByRecvtime(@Param("start") Date start, @Param("end") Date end,
                                        @Param("longYun") boolean longYun);
}
