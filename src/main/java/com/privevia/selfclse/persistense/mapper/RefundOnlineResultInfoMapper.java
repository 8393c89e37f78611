/*
 * Saves the results of online refunds and reads them back by insert time, split between group
 * customers' cards and all other cards. The card is matched on the last 16 characters of card_id;
 * a 20-character id, for example, is matched on its characters 5 to 20. Calls with longYun true
 * and false over the same window return disjoint lists that together cover every result in it.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.RefundOnlineResultInfo;

@Mapper
public interface RefundOnlineResultInfoMapper {

    /**
     * A result with a given unpay_id takes the matching request out of
     * RefundOnlineInfoMapper.findWithoutResult. The bean's payOrgid goes into the pay_orgid
     * column, and the generated key is set on info.
     */
    @Insert("INSERT INTO refund_online_result_info (send_monitor_id, unpay_id, status, fee, msg, refund_pay_way, bank_name,"
            + " pay_orgid, card_id, obu_id, had_create_send_file, insert_time) VALUES (#{sendMonitorId}, #{unpayId},"
            + " #{status}, #{fee}, #{msg}, #{refundPayWay}, #{bankName}, #{payOrgid}, #{cardId}, #{obuId},"
            + " #{hadCreateSendFile}, #{insertTime})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(RefundOnlineResultInfo info);

    /** Results inserted in [start, end) whose card is (longYun) or is not a group customer's card. */
    @Select("<script>SELECT * FROM refund_online_result_info r WHERE insert_time &gt;= #{start} AND insert_time &lt; #{end}"
            + " AND <if test='!longYun'>NOT</if> EXISTS (SELECT 1 FROM card_info c JOIN group_customer_info g"
            + " ON g.id_num = c.id_num AND g.id_type = c.id_type"
            + " WHERE c.face_card_num = RIGHT(r.card_id, 16)) ORDER BY id</script>")
    List<RefundOnlineResultInfo> findByInsertTime(@Param("start") Date start, @Param("end") Date end,
                                                  @Param("longYun") boolean longYun);
}
