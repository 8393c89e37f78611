package com.privevia.selfclse.persistense.mapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;

import com.privevia.selfclse.persistense.beans.RefundOnlineResultInfo;

@Mapper
public interface RefundOnlineResultInfoMapper {

    @Insert("INSERT INTO refund_online_result_info (send_monitor_id, unpay_id, status, fee, msg, refund_pay_way, bank_name,"
            + " pay_orgid, card_id, obu_id, had_create_send_file, insert_time) VALUES (#{sendMonitorId}, #{unpayId},"
            + " #{status}, #{fee}, #{msg}, #{refundPayWay}, #{bankName}, #{payOrgid}, #{cardId}, #{obuId},"
            + " #{hadCreateSendFile}, #{insertTime})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(RefundOnlineResultInfo info);
}
