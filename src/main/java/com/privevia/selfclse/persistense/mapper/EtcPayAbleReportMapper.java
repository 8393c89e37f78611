/*
 * Builds the per-org payable report. staticPayResult totals deductions over a version range,
 * staticRefundResult totals refunds over a time window, and saveOrUpdate stores the row.
 * selectMaxStaticDate gives the latest static_date stored for an org. pay_sum_money is written as
 * supplied, since none of these queries compute it.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.Date;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.EtcPayAbleReport;

@Mapper
public interface EtcPayAbleReportMapper {

    /** Count and fee sum of the org's deductions with start <= version <= end; no row when there are none. */
    @Select("SELECT #{payCode} AS pay_code, COUNT(*) AS etc_trade_count, SUM(fee) AS etc_trade_money"
            + " FROM deduction_transaction_info WHERE pay_org_id = #{payCode} AND version BETWEEN #{start} AND #{end}"
            + " HAVING COUNT(*) > 0")
    EtcPayAbleReport staticPayResult(@Param("payCode") String payCode, @Param("start") String start,
                                     @Param("end") String end);

    /** Count and fee sum of the org's online-refund results and refund-sync rows in [start, end). */
    @Select("SELECT COUNT(*) AS refund_trade_count, IFNULL(SUM(fee), 0) AS refund_trade_money FROM ("
            + "SELECT fee FROM refund_online_result_info WHERE pay_orgid = #{payCode} AND insert_time >= #{start}"
            + " AND insert_time < #{end} UNION ALL SELECT fee FROM refund_sync_info WHERE pay_org_id = #{payCode}"
            + " AND recvtime >= #{start} AND recvtime < #{end}) r")
    EtcPayAbleReport staticRefundResult(@Param("payCode") String payCode, @Param("start") Date start,
                                        @Param("end") Date end);

    /**
     * On a unique-key collision, the four counts and sums, pay_sum_money and create_time are
     * replaced. pay_code and static_date keep their stored values, so rerunning the same row
     * updates it instead of failing.
     */
    @Insert("INSERT INTO etc_pay_able_report (pay_code, etc_trade_count, etc_trade_money, refund_trade_count,"
            + " refund_trade_money, pay_sum_money, static_date, create_time) VALUES (#{payCode}, #{etcTradeCount},"
            + " #{etcTradeMoney}, #{refundTradeCount}, #{refundTradeMoney}, #{paySumMoney}, #{staticDate}, #{createTime})"
            + " ON DUPLICATE KEY UPDATE etc_trade_count = VALUES(etc_trade_count), etc_trade_money = VALUES(etc_trade_money),"
            + " refund_trade_count = VALUES(refund_trade_count), refund_trade_money = VALUES(refund_trade_money),"
            + " pay_sum_money = VALUES(pay_sum_money), create_time = VALUES(create_time)")
    int saveOrUpdate(EtcPayAbleReport report);

    /**
     * MAX over no rows yields null, so an org without reports gets null.
     */
    @Select("SELECT MAX(static_date) FROM etc_pay_able_report WHERE pay_code = #{payCode}")
    Date selectMaxStaticDate(@Param("payCode") String payCode);
}
