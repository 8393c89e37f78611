/*
 * MyBatis mapper behind the daily big-customer statistic: it reads deductions of chosen versions,
 * lists the group customers' cards, writes detail rows for a day, and then groups that day's
 * details into one transaction row per customer. deleteDetail and deleteTransaction clear a whole
 * static_date, so calling them before the matching inserts lets a day be rerun without doubling
 * its rows.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.BigCustomerDetailInfo;
import com.privevia.selfclse.persistense.beans.BigCustomerTransaction;
import com.privevia.selfclse.persistense.beans.CardInfo;

/** Big-customer traffic detail and per-customer transaction statistic. */
@Mapper
public interface BigCustomerInfoMapper {

    /**
     * Returns the latest detail row by static_date, with the larger id breaking ties; the result
     * is null when the table is empty.
     */
    @Select("SELECT * FROM big_customer_detail_info ORDER BY static_date DESC, id DESC LIMIT 1")
    BigCustomerDetailInfo queryMaxBigCustomerDetailInfo();

    /** Deductions of the listed versions that have a card. */
    @Select("<script>SELECT list_no, card_id, obu_id, service_type, trans_time, enstation_name, exstation_name, entime,"
            + " extime, fee, discount_fee, pay_org_id FROM deduction_transaction_info WHERE card_id IS NOT NULL AND version IN"
            + "<foreach collection='versions' item='v' open='(' separator=',' close=')'>#{v}</foreach> ORDER BY id</script>")
    List<BigCustomerDetailInfo> findByDateVersionList(@Param("versions") List<String> versions);

    /** Cards of the group (big) customers, with the customer's name. */
    @Select("SELECT c.*, g.customer_name FROM card_info c JOIN group_customer_info g ON g.id_num = c.id_num"
            + " AND g.id_type = c.id_type ORDER BY c.id")
    List<CardInfo> querybigCustomerCardList();

    /**
     * Returns the number of rows removed, which is zero when the day has none.
     */
    @Delete("DELETE FROM big_customer_detail_info WHERE static_date = #{date}")
    int deleteDetail(@Param("date") Date date);

    /**
     * id is not inserted; findByDateVersionList does not select custom_type or the vehicle,
     * customer and static_date columns, so these stay null unless the caller sets them.
     */
    @Insert("INSERT INTO big_customer_detail_info (list_no, card_id, obu_id, service_type, trans_time, enstation_name,"
            + " exstation_name, entime, extime, fee, discount_fee, pay_org_id, custom_type, vehicle_plate_color, vehicle_plate,"
            + " id_type, id_num, customer_name, static_date) VALUES (#{listNo}, #{cardId}, #{obuId}, #{serviceType},"
            + " #{transTime}, #{enstationName}, #{exstationName}, #{entime}, #{extime}, #{fee}, #{discountFee}, #{payOrgId},"
            + " #{customType}, #{vehiclePlateColor}, #{vehiclePlate}, #{idType}, #{idNum}, #{customerName}, #{staticDate})")
    int insertDetail(BigCustomerDetailInfo info);

    /**
     * Returns one row per customer name, id number and id type. SUM(fee) skips null fees and is
     * null when all of them are null, and a customer whose name differs between rows gets more
     * than one row.
     */
    @Select("SELECT customer_name, id_num, id_type, COUNT(*) AS trade_count, SUM(fee) AS trade_money, static_date"
            + " FROM big_customer_detail_info WHERE static_date = #{date}"
            + " GROUP BY customer_name, id_num, id_type, static_date ORDER BY id_num, id_type")
    List<BigCustomerTransaction> queryBigCustomerByDate(@Param("date") Date date);

    @Delete("DELETE FROM big_customer_transaction WHERE static_date = #{date}")
    int deleteTransaction(@Param("date") Date date);

    @Insert("INSERT INTO big_customer_transaction (customer_name, id_num, id_type, trade_count, trade_money, static_date)"
            + " VALUES (#{customerName}, #{idNum}, #{idType}, #{tradeCount}, #{tradeMoney}, #{staticDate})")
    int insertTransaction(BigCustomerTransaction transaction);
}
