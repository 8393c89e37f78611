package com.privevia.selfclse.persistense.mapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;

import com.privevia.selfclse.persistense.beans.RefundSyncInfo;

@Mapper
public interface RefundSyncInfoMapper {

    @Insert("INSERT INTO refund_sync_info (send_monitor_id, cardid, obuid, fee, recvtime, pay_org_id, org_id, message_id,"
            + " req_file_name, version, had_create_send_file, insert_time) VALUES (#{sendMonitorId}, #{cardid}, #{obuid},"
            + " #{fee}, #{recvtime}, #{payOrgId}, #{orgId}, #{messageId}, #{reqFileName}, #{version},"
            + " #{hadCreateSendFile}, #{insertTime})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(RefundSyncInfo info);
}
