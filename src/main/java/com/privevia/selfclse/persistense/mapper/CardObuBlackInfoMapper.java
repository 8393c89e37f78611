/*
 * Reads and updates card_obu_black_info rows chosen by an insert_time window. find lists the rows,
 * findVersion lists their distinct versions, and updateSendStatus gives the rows of one version in
 * the window a send status.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

import com.privevia.selfclse.persistense.beans.CardObuBlackInfo;

/** The time window [start, end] is on insert_time; a null bound or filter is left out. */
@Mapper
public interface CardObuBlackInfoMapper {

    /**
     * <where> strips the leading AND when start is null, so any mix of the three filters yields
     * valid SQL. With all three null, every row is returned.
     */
    @Select("<script>SELECT * FROM card_obu_black_info <where>"
            + "<if test='start != null'>insert_time &gt;= #{start}</if>"
            + "<if test='end != null'> AND insert_time &lt;= #{end}</if>"
            + "<if test='sendStatus != null'> AND send_status = #{sendStatus}</if></where> ORDER BY id</script>")
    List<CardObuBlackInfo> find(@Param("start") Date start, @Param("end") Date end,
                                @Param("sendStatus") Integer sendStatus);

    /**
     * Rows without a version are skipped. DISTINCT and ORDER BY return each version once, in
     * ascending order.
     */
    @Select("<script>SELECT DISTINCT version FROM card_obu_black_info WHERE version IS NOT NULL"
            + "<if test='start != null'> AND insert_time &gt;= #{start}</if>"
            + "<if test='end != null'> AND insert_time &lt;= #{end}</if> ORDER BY version</script>")
    List<String> findVersion(@Param("start") Date start, @Param("end") Date end);

    /**
     * A null version drops the version test, so the status goes to every row in the window.
     */
    @Update("<script>UPDATE card_obu_black_info SET send_status = #{sendStatus} <where>"
            + "<if test='version != null'>version = #{version}</if>"
            + "<if test='start != null'> AND insert_time &gt;= #{start}</if>"
            + "<if test='end != null'> AND insert_time &lt;= #{end}</if></where></script>")
    int updateSendStatus(@Param("version") String version, @Param("start") Date start, @Param("end") Date end,
                         @Param("sendStatus") Integer sendStatus);
}
