/*
 * Stores pass transaction records linked to a monitor row, and gives the count and fee total of
 * one monitor's records.
 */
package com.privevia.selfclse.persistense.mapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.PassTransactionInfo;

@Mapper
public interface PassTransactionInfoMapper {

    /**
     * The column is messageid and the bean property is messageid, not message_id. The generated
     * key is set on info.id.
     */
    @Insert("INSERT INTO pass_transaction_info (send_monitor_id, list_no, version, req_file_name, messageid, pay_org_id,"
            + " pass_id, card_id, obu_id, vehicle_id, vehicle_type, media_type, service_type, trade_type, fee, pay_fee,"
            + " discount_fee, trans_time, description, had_create_send_file, insert_time) VALUES (#{sendMonitorId},"
            + " #{listNo}, #{version}, #{reqFileName}, #{messageid}, #{payOrgId}, #{passId}, #{cardId}, #{obuId},"
            + " #{vehicleId}, #{vehicleType}, #{mediaType}, #{serviceType}, #{tradeType}, #{fee}, #{payFee},"
            + " #{discountFee}, #{transTime}, #{description}, #{hadCreateSendFile}, #{insertTime})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(PassTransactionInfo info);

    /**
     * Returns zero, not null, when the id has no rows.
     */
    @Select("SELECT COUNT(*) FROM pass_transaction_info WHERE send_monitor_id = #{id}")
    Integer countBySendMonitorId(@Param("id") Long id);

    /**
     * COALESCE returns 0 for a monitor with no rows.
     */
    @Select("SELECT COALESCE(SUM(fee), 0) FROM pass_transaction_info WHERE send_monitor_id = #{id}")
    Long sumFeeBySendMonitorId(@Param("id") Long id);
}
