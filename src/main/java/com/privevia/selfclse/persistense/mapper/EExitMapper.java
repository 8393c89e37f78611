/*
 * Persists e_exit records and hands them out per pay org for file generation. insert stores one
 * record and sets its generated id. findByPayOrg returns an org's rows that carry a given flag
 * code and were inserted no later than a cutoff. updateHadCreateSendFile then sets a new code on
 * rows by id, which keeps them out of a later findByPayOrg call made with the old code.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

import com.privevia.selfclse.persistense.beans.EExit;

@Mapper
public interface EExitMapper {

    /**
     * ids must be non-empty. They are the generated keys that insert stored back on each bean.
     */
    @Update("<script>UPDATE e_exit SET had_create_send_file = #{code} WHERE id IN "
            + "<foreach collection='ids' item='i' open='(' separator=',' close=')'>#{i}</foreach></script>")
    int updateHadCreateSendFile(@Param("ids") List<Long> ids, @Param("code") Integer code);

    /**
     * Property names such as stationID and payCardID must match the bean's getters exactly, since
     * MyBatis resolves each #{} by name.
     */
    @Insert("INSERT INTO e_exit (list_no, batch_no, eexit_type, in_lane_type, inroad_no, in_station_no, in_station_name,"
            + " in_lane_no, in_op_time, lane_type, road_no, station_id, station_name, lane_no, veh_type, veh_plate, op_time,"
            + " clear_target_date, pay_card_id, pay_card_type, card_area_no, etc_trade_no, pre_balance, pay_card_balance,"
            + " etc_money, pd_iscount_toll, pay_card_discount, etc_tac, trad_type, etc_term_code, etc_term_trad_no,"
            + " obu_area_no, obu_id, org_id, statis_date, pay_org_id, had_create_send_file, insert_time) VALUES (#{listNo},"
            + " #{batchNo}, #{eexitType}, #{inLaneType}, #{inroadNo}, #{inStationNo}, #{inStationName}, #{inLaneNo},"
            + " #{inOpTime}, #{laneType}, #{roadNo}, #{stationID}, #{stationName}, #{laneNo}, #{vehType}, #{vehPlate},"
            + " #{opTime}, #{clearTargetDate}, #{payCardID}, #{payCardType}, #{cardAreaNo}, #{etcTradeNo}, #{preBalance},"
            + " #{payCardBalance}, #{etcMoney}, #{pdIscountToll}, #{payCardDiscount}, #{etcTac}, #{tradType},"
            + " #{etcTermCode}, #{etcTermTradNo}, #{obuAreaNo}, #{obuId}, #{orgId}, #{statisDate}, #{payOrgId},"
            + " #{hadCreateSendFile}, #{insertTime})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(EExit eExit);

    /**
     * A row with a null insert_time never matches, because the comparison is not true for null.
     * The cutoff time itself is included.
     */
    @Select("SELECT * FROM e_exit WHERE pay_org_id = #{payOrgId} AND had_create_send_file = #{code}"
            + " AND insert_time <= #{time} ORDER BY id")
    List<EExit> findByPayOrg(@Param("payOrgId") String payOrgId, @Param("code") Integer code, @Param("time") Date time);
}
