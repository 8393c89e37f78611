/*
 * Stores online refund requests, each tied to a send_pay_org_monitor row through send_monitor_id.
 * findWithoutResult lists the requests still waiting for a result. A request leaves that list once
 * a refund_online_result_info row with its unpay_id exists; the two tables are linked only by
 * unpay_id.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.RefundOnlineInfo;

@Mapper
public interface RefundOnlineInfoMapper {

    /**
     * The generated id is set on info. send_monitor_id must name an existing monitor row, or the
     * inner join in findWithoutResult never returns the record.
     */
    @Insert("INSERT INTO refund_online_info (send_monitor_id, transaction_type, province_type, unpay_id, pay_id,"
            + " apply_time, fee, title, order_id, card_id, obu_id, plate_num, plate_color, vehicle_type, pay_org_id,"
            + " org_id, message_id, req_file_name, version, had_create_send_file, insert_time) VALUES (#{sendMonitorId},"
            + " #{transactionType}, #{provinceType}, #{unpayId}, #{payId}, #{applyTime}, #{fee}, #{title}, #{orderId},"
            + " #{cardId}, #{obuId}, #{plateNum}, #{plateColor}, #{vehicleType}, #{payOrgId}, #{orgId}, #{messageId},"
            + " #{reqFileName}, #{version}, #{hadCreateSendFile}, #{insertTime})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(RefundOnlineInfo info);

    /** Records whose package row has that is_support_refund_online code and whose unpay_id has no result yet. */
    @Select("SELECT r.* FROM refund_online_info r JOIN send_pay_org_monitor m ON m.id = r.send_monitor_id"
            + " WHERE m.is_support_refund_online = #{support} AND NOT EXISTS (SELECT 1 FROM refund_online_result_info x"
            + " WHERE x.unpay_id = r.unpay_id) ORDER BY r.id")
    List<RefundOnlineInfo> findWithoutResult(@Param("support") Integer support);
}
