/*
 * Keeps OBU records in obu_info: upsert writes an OBU, getMaxVersion reads the highest version,
 * and findNeedGenerateFileList picks rows by flag code. updateHadCreateSendFile then moves those
 * rows to another code by serial number, so they drop out of the next query that uses the old
 * code.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

import com.privevia.selfclse.persistense.beans.ObuInfo;

@Mapper
public interface ObuInfoMapper {

    /** Insert, or update the OBU with the same serial number. */
    @Insert("INSERT INTO obu_info (serial_number, agency_code, pay_org_id, obu_type, vehicle_plate, vehicle_plate_color,"
            + " vehicle_class, id_type, id_num, user_properties, tel, state, sign_channel, version, had_create_send_file)"
            + " VALUES (#{serialNumber}, #{agencyCode}, #{payOrgId}, #{obuType}, #{vehiclePlate}, #{vehiclePlateColor},"
            + " #{vehicleClass}, #{idType}, #{idNum}, #{userProperties}, #{tel}, #{state}, #{signChannel}, #{version},"
            + " #{hadCreateSendFile}) ON DUPLICATE KEY UPDATE agency_code = VALUES(agency_code),"
            + " pay_org_id = VALUES(pay_org_id), obu_type = VALUES(obu_type), vehicle_plate = VALUES(vehicle_plate),"
            + " vehicle_plate_color = VALUES(vehicle_plate_color), vehicle_class = VALUES(vehicle_class),"
            + " id_type = VALUES(id_type), id_num = VALUES(id_num), user_properties = VALUES(user_properties),"
            + " tel = VALUES(tel), state = VALUES(state), sign_channel = VALUES(sign_channel), version = VALUES(version),"
            + " had_create_send_file = VALUES(had_create_send_file)")
    int upsert(ObuInfo obu);

    /**
     * upsert overwrites version even with null, so this maximum can go down after an update. It is
     * null when no row has a version.
     */
    @Select("SELECT MAX(version) FROM obu_info")
    String getMaxVersion();

    /**
     * There is no time cutoff here: every row with the code is returned, in id order.
     */
    @Select("SELECT * FROM obu_info WHERE had_create_send_file = #{notCreate} ORDER BY id")
    List<ObuInfo> findNeedGenerateFileList(@Param("notCreate") Integer notCreate);

    /**
     * serialNumbers must be non-empty for the IN list to be valid. The update count is returned.
     */
    @Update("<script>UPDATE obu_info SET had_create_send_file = #{code} WHERE serial_number IN "
            + "<foreach collection='nums' item='n' open='(' separator=',' close=')'>#{n}</foreach></script>")
    int updateHadCreateSendFile(@Param("nums") List<String> serialNumbers, @Param("code") Integer code);
}
