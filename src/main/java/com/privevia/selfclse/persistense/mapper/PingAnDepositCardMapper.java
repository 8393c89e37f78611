/*
 * Looks up a deposit card by the vehicle's plate and plate colour; only rows with bind_status 1
 * count, and the highest id wins when several match.
 */
package com.privevia.selfclse.persistense.mapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.PingAnDepositCard;

@Mapper
public interface PingAnDepositCardMapper {

    /** The latest deposit card bound to that vehicle, or null. */
    @Select("SELECT * FROM ping_an_deposit_card WHERE vehicle_plate = #{plate} AND vehicle_plate_color = #{color}"
            + " AND bind_status = 1 ORDER BY id DESC LIMIT 1")
    PingAnDepositCard getHadBindVehByVehicle(@Param("plate") String vehiclePlate, @Param("color") Integer vehiclePlateColor);
}
