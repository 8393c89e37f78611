/*
 * Reads deductions of group customers' cards and fills three daily report tables:
 * group_accounts_payable_info, etc_center_reprot_info and customer_etc_sale_info. Each table has a
 * delete by static_date and an insert, so a day is rebuilt by deleting its rows and then inserting
 * them again. The deduction queries share GROUP_DEDUCTIONS, which joins deductions to cards and
 * cards to group customers for a list of versions. countVersions tells how many of those versions
 * the monitor table holds for a file type.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.CustomerEtcSaleInfo;
import com.privevia.selfclse.persistense.beans.EtcCenterReprotInfo;
import com.privevia.selfclse.persistense.beans.GroupAccountsPayableInfo;
import com.privevia.selfclse.persistense.beans.GroupCustomerInfo;
import com.privevia.selfclse.persistense.beans.PayableReportVo;

/** Group-customer, ETC-centre and customer ETC-sale reports. */
@Mapper
public interface GeneratePayableReportMapper {
    /** Deductions d of the listed versions whose card (last 16 characters of card_id) belongs to group customer g. */
    String GROUP_DEDUCTIONS = " FROM deduction_transaction_info d JOIN card_info c ON c.face_card_num = RIGHT(d.card_id, 16)"
            + " JOIN group_customer_info g ON g.id_num = c.id_num AND g.id_type = c.id_type WHERE d.version IN"
            + "<foreach collection='versions' item='v' open='(' separator=',' close=')'>#{v}</foreach>";
    /**
     * True when the deduction's province id begins with the first two characters of the card's
     * face number. For example, face number '44...' with province '4401' is in province. A null
     * province becomes '', so it counts as out of province.
     */
    String IN_PROVINCE = "IFNULL(d.province_id, '') LIKE CONCAT(LEFT(c.face_card_num, 2), '%')";

    /**
     * Every group customer, ordered by id.
     */
    @Select("SELECT * FROM group_customer_info ORDER BY id")
    List<GroupCustomerInfo> queryGroupCostom();

    /**
     * DISTINCT counts each version once, so for a list without duplicates the result equals
     * versions.size() only when every listed version is present. versions must be non-empty.
     */
    @Select("<script>SELECT COUNT(DISTINCT version) FROM send_pay_org_monitor WHERE send_file_type = #{type} AND version IN"
            + "<foreach collection='versions' item='v' open='(' separator=',' close=')'>#{v}</foreach></script>")
    Integer countVersions(@Param("type") Integer type, @Param("versions") List<String> versions);

    /**
     * Characters 5 and 6 of the face number come back as card_type. There is one row per
     * deduction, matching card and matching customer, in deduction id order.
     */
    @Select("<script>SELECT g.id_num, g.id_type, SUBSTRING(c.face_card_num, 5, 2) AS card_type, d.fee"
            + GROUP_DEDUCTIONS + " ORDER BY d.id</script>")
    List<PayableReportVo> queryPayableData(@Param("versions") List<String> versions);

    /**
     * Removes the day's group payable rows, ahead of insertDedutionReport when a date is
     * regenerated.
     */
    @Delete("DELETE FROM group_accounts_payable_info WHERE static_date = #{date}")
    int deleteDedutionReport(@Param("date") Date date);

    @Insert("INSERT INTO group_accounts_payable_info (customer_name, id_num, id_type, deposit_card_count, deposit_card_money,"
            + " debit_card_trade_count, debit_card_trade_money, static_date, create_time) VALUES (#{customerName}, #{idNum},"
            + " #{idType}, #{depositCardCount}, #{depositCardMoney}, #{debitCardTradeCount}, #{debitCardTradeMoney},"
            + " #{staticDate}, #{createTime})")
    int insertDedutionReport(GroupAccountsPayableInfo info);

    /**
     * Clears the day's ETC-centre rows, ahead of insertEtcCenterReport.
     */
    @Delete("DELETE FROM etc_center_reprot_info WHERE static_date = #{date}")
    int deleteEtcCenterReport(@Param("date") Date date);

    @Insert("INSERT INTO etc_center_reprot_info (pay_code, pay_name, etc_trade_count, etc_trade_money, refund_trade_count,"
            + " refund_trade_money, pay_sum_money, static_date, create_time) VALUES (#{payCode}, #{payName}, #{etcTradeCount},"
            + " #{etcTradeMoney}, #{refundTradeCount}, #{refundTradeMoney}, #{paySumMoney}, #{staticDate}, #{createTime})")
    int insertEtcCenterReport(EtcCenterReprotInfo info);

    /**
     * Returns the row with the latest static_date, with the highest id breaking ties. Null when
     * the table is empty.
     */
    @Select("SELECT * FROM customer_etc_sale_info ORDER BY static_date DESC, id DESC LIMIT 1")
    CustomerEtcSaleInfo queryMaxCustomerEtcSaleInfo();

    /**
     * Groups rows per customer. SUM over the boolean IN_PROVINCE counts the matching deductions,
     * and IF sends each fee to either the in-province or the out-of-province sum, so every
     * deduction falls on exactly one side. A customer with no deduction in these versions gets no
     * row.
     */
    @Select("<script>SELECT g.customer_name, g.id_num, g.id_type, SUM(" + IN_PROVINCE + ") AS in_province_count,"
            + " SUM(IF(" + IN_PROVINCE + ", d.fee, 0)) AS in_province_money, SUM(NOT " + IN_PROVINCE + ") AS out_province_count,"
            + " SUM(IF(" + IN_PROVINCE + ", 0, d.fee)) AS out_province_money" + GROUP_DEDUCTIONS
            + " GROUP BY g.id, g.customer_name, g.id_num, g.id_type ORDER BY g.id</script>")
    List<CustomerEtcSaleInfo> queryCustomerEtcSaleData(@Param("versions") List<String> versions);

    /**
     * Clears the day's sale rows, ahead of insertCustomerEtcSale.
     */
    @Delete("DELETE FROM customer_etc_sale_info WHERE static_date = #{date}")
    int deleteCustomerEtcSale(@Param("date") Date date);

    /**
     * static_date comes from the bean, because queryCustomerEtcSaleData does not select it.
     */
    @Insert("INSERT INTO customer_etc_sale_info (customer_name, id_num, id_type, in_province_count, in_province_money,"
            + " out_province_count, out_province_money, static_date) VALUES (#{customerName}, #{idNum}, #{idType},"
            + " #{inProvinceCount}, #{inProvinceMoney}, #{outProvinceCount}, #{outProvinceMoney}, #{staticDate})")
    int insertCustomerEtcSale(CustomerEtcSaleInfo info);
}
