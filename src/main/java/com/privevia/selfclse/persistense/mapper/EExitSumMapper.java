/*
 * Records per-org, per-day, per-batch totals of e_exit counts and ETC money, and looks a total up
 * by the same three keys; insert sets the generated id on the bean.
 */
package com.privevia.selfclse.persistense.mapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.EExitSum;

@Mapper
public interface EExitSumMapper {

    @Insert("INSERT INTO e_exit_sum (org_id, statis_date, batch_no, e_exit_cnt, e_exit_etc_money_sum, insert_time)"
            + " VALUES (#{orgId}, #{statisDate}, #{batchNo}, #{eExitCnt}, #{eExitETCMoneySum}, #{insertTime})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(EExitSum sum);

    /**
     * Null when no row matches all three keys. LIMIT 1 returns a single row if several match.
     */
    @Select("SELECT * FROM e_exit_sum WHERE org_id = #{orgId} AND statis_date = #{statisDate}"
            + " AND batch_no = #{batchNo} LIMIT 1")
    EExitSum find(@Param("orgId") String orgId, @Param("statisDate") String statisDate, @Param("batchNo") Long batchNo);
}
