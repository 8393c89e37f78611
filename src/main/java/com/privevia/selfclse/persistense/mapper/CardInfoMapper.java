/*
 * Maps the card_info table through MyBatis annotations: upsert writes a card, findByFaceCardNum
 * reads one, and the other queries select or flag cards in batches. findNeedGenerateFileList and
 * updateHadCreateSendFile share the had_create_send_file flag. Rows selected by one code drop out
 * of that query once updateHadCreateSendFile gives them a different code. getMaxVersion reads the
 * highest cs_update_version, which upsert leaves unchanged when the incoming version is null.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

import com.privevia.selfclse.persistense.beans.CardInfo;

@Mapper
public interface CardInfoMapper {

    /** Insert, or update the card with the same face number (a null version keeps the stored one). */
    @Insert("INSERT INTO card_info (face_card_num, agency_code, pay_org_id, card_type, vehicle_plate, vehicle_plate_color,"
            + " vehicle_class, id_type, id_num, user_properties, tel, state, sign_channel, deposit_card_no,"
            + " cs_update_version, had_create_send_file, insert_time, last_update_time) VALUES (#{faceCardNum},"
            + " #{agencyCode}, #{payOrgId}, #{cardType}, #{vehiclePlate}, #{vehiclePlateColor}, #{vehicleClass}, #{idType},"
            + " #{idNum}, #{userProperties}, #{tel}, #{state}, #{signChannel}, #{depositCardNo}, #{csUpdateVersion},"
            + " #{hadCreateSendFile}, #{insertTime}, #{lastUpdateTime}) ON DUPLICATE KEY UPDATE"
            + " agency_code = VALUES(agency_code), pay_org_id = VALUES(pay_org_id), card_type = VALUES(card_type),"
            + " vehicle_plate = VALUES(vehicle_plate), vehicle_plate_color = VALUES(vehicle_plate_color),"
            + " vehicle_class = VALUES(vehicle_class), id_type = VALUES(id_type), id_num = VALUES(id_num),"
            + " user_properties = VALUES(user_properties), tel = VALUES(tel), state = VALUES(state),"
            + " sign_channel = VALUES(sign_channel), deposit_card_no = VALUES(deposit_card_no),"
            + " cs_update_version = COALESCE(VALUES(cs_update_version), cs_update_version),"
            + " had_create_send_file = VALUES(had_create_send_file), insert_time = VALUES(insert_time),"
            + " last_update_time = VALUES(last_update_time)")
    int upsert(CardInfo card);

    /**
     * Returns null when no row has a non-null cs_update_version.
     */
    @Select("SELECT MAX(cs_update_version) FROM card_info")
    String getMaxVersion();

    /**
     * LIMIT 1 returns at most one card even if several rows share the face number, and the result
     * is null when none match.
     */
    @Select("SELECT * FROM card_info WHERE face_card_num = #{cardNo} LIMIT 1")
    CardInfo findByFaceCardNum(@Param("cardNo") String cardNo);

    /**
     * A row with a null insert_time is always included. Any other row is included only once its
     * insert_time is not after now. The batch comes back ordered by id.
     */
    @Select("SELECT * FROM card_info WHERE had_create_send_file = #{notCreate}"
            + " AND (insert_time IS NULL OR insert_time <= #{now}) ORDER BY id")
    List<CardInfo> findNeedGenerateFileList(@Param("now") Date now, @Param("notCreate") Integer notCreate);

    /** Cards whose holder (id type and number) is a group customer. */
    @Select("SELECT c.* FROM card_info c WHERE c.face_card_num IS NOT NULL AND EXISTS (SELECT 1 FROM group_customer_info g"
            + " WHERE g.id_num = c.id_num AND g.id_type = c.id_type)")
    List<CardInfo> queryLongYunCardList();

    /**
     * nums must be non-empty, because the foreach renders the list inside IN (...) and an empty
     * list leaves nothing between the parentheses. The update count is returned.
     */
    @Update("<script>UPDATE card_info SET had_create_send_file = #{code} WHERE face_card_num IN "
            + "<foreach collection='nums' item='n' open='(' separator=',' close=')'>#{n}</foreach></script>")
    int updateHadCreateSendFile(@Param("nums") List<String> faceCardNums, @Param("code") Integer code);
}
