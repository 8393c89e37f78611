/*
 * Stores deduction records linked to a monitor row by send_monitor_id, and reads them back by
 * version or by monitor. insert puts the generated id into the bean. updateByListNo patches the
 * rows that share a list_no. The two per-monitor aggregates give the count and fee total for one
 * monitor id.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

import com.privevia.selfclse.persistense.beans.DeductionTransactionInfo;

@Mapper
public interface DeductionTransactionInfoMapper {

    /**
     * useGeneratedKeys writes the new primary key into info.id after the insert.
     */
    @Insert("INSERT INTO deduction_transaction_info (send_monitor_id, list_no, version, req_file_name, message_id, org_id,"
            + " pay_org_id, province_id, card_id, obu_id, vehicle_id, media_type, service_type, trade_type, fee, pay_fee,"
            + " discount_fee, trans_time, enstation_name, exstation_name, entime, extime, backup1, backup2,"
            + " had_create_send_file, insert_time, fund_balance, last_deduction_time, deduction_status) VALUES"
            + " (#{sendMonitorId}, #{listNo}, #{version}, #{reqFileName}, #{messageId}, #{orgId}, #{payOrgId}, #{provinceId},"
            + " #{cardId}, #{obuId}, #{vehicleId}, #{mediaType}, #{serviceType}, #{tradeType}, #{fee}, #{payFee},"
            + " #{discountFee}, #{transTime}, #{enstationName}, #{exstationName}, #{entime}, #{extime}, #{backup1},"
            + " #{backup2}, #{hadCreateSendFile}, #{insertTime}, #{fundBalance}, #{lastDeductionTime}, #{deductionStatus})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(DeductionTransactionInfo info);

    /**
     * Each non-null field sets its column and <set> drops the trailing comma. At least one of the
     * five fields must be set, since otherwise nothing follows SET. Every row with that listNo is
     * changed.
     */
    @Update("<script>UPDATE deduction_transaction_info <set>"
            + "<if test='fundBalance != null'>fund_balance = #{fundBalance},</if>"
            + "<if test='lastDeductionTime != null'>last_deduction_time = #{lastDeductionTime},</if>"
            + "<if test='deductionStatus != null'>deduction_status = #{deductionStatus},</if>"
            + "<if test='payOrgId != null'>pay_org_id = #{payOrgId},</if>"
            + "<if test='vehicleId != null'>vehicle_id = #{vehicleId},</if>"
            + "</set> WHERE list_no = #{listNo}</script>")
    int updateByListNo(DeductionTransactionInfo info);

    /**
     * The day string acts as a prefix. For example, day 'A1' matches versions 'A1001' and 'A1',
     * but not 'BA1'.
     */
    @Select("SELECT * FROM deduction_transaction_info WHERE version LIKE CONCAT(#{day}, '%') ORDER BY id")
    List<DeductionTransactionInfo> findByDateVersion(@Param("day") String day);

    /**
     * versions must be non-empty for the rendered IN list to hold a value.
     */
    @Select("<script>SELECT * FROM deduction_transaction_info WHERE version IN "
            + "<foreach collection='versions' item='v' open='(' separator=',' close=')'>#{v}</foreach> ORDER BY id</script>")
    List<DeductionTransactionInfo> findByDateVersionList(@Param("versions") List<String> versions);

    /**
     * COUNT always yields a row, so an unknown id gives zero rather than null.
     */
    @Select("SELECT COUNT(*) FROM deduction_transaction_info WHERE send_monitor_id = #{id}")
    Integer countBySendMonitorId(@Param("id") Long id);

    /**
     * COALESCE turns the null SUM over no rows into 0.
     */
    @Select("SELECT COALESCE(SUM(fee), 0) FROM deduction_transaction_info WHERE send_monitor_id = #{id}")
    Long sumFeeBySendMonitorId(@Param("id") Long id);
}
