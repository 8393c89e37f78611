/*
 * Logs each file sent to a pay org in send_pay_org_monitor and queries that log by org, type,
 * exact version, version range and day. Versions are strings and are compared as text by MAX,
 * BETWEEN and a LIKE prefix. For ordering to hold, versions of one kind must share one width, and
 * a version must begin with the day string that findDayCheckList is given. The insert fills the
 * monitor's id from the generated key.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor;

@Mapper
public interface SendPayOrgMonitorMapper {

    /**
     * The generated auto-increment key is written back into monitor.id; the return value is the
     * affected row count.
     */
    @Insert("INSERT INTO send_pay_org_monitor (insert_time, version, pay_orgid, send_file_name, send_file_path,"
            + " send_file_type, send_status, is_empty_file, is_support_refund_online) VALUES (#{insertTime}, #{version},"
            + " #{payOrgid}, #{sendFileName}, #{sendFilePath}, #{sendFileType}, #{sendStatus}, #{isEmptyFile},"
            + " #{isSupportRefundOnline})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(SendPayOrgMonitor monitor);

    /** MAX(version) of a type, for one org if payOrgid is set, without the excluded orgs if given. */
    @Select("<script>SELECT MAX(version) FROM send_pay_org_monitor WHERE send_file_type = #{type}"
            + "<if test='payOrgid != null'> AND pay_orgid = #{payOrgid}</if>"
            + "<if test='excludes != null and !excludes.isEmpty()'> AND pay_orgid NOT IN "
            + "<foreach collection='excludes' item='e' open='(' separator=',' close=')'>#{e}</foreach></if></script>")
    String maxVersion(@Param("type") Integer type, @Param("payOrgid") String payOrgid,
                      @Param("excludes") Collection<String> excludes);

    /**
     * The ordering matches findByVersion below, but here for one org and one exact version, so
     * get(0) is the newest row of the lowest is_empty_file value.
     */
    @Select("SELECT * FROM send_pay_org_monitor WHERE pay_orgid = #{payOrgid} AND version = #{version}"
            + " AND send_file_type = #{type} ORDER BY is_empty_file, id DESC")
    List<SendPayOrgMonitor> findByCondition(@Param("payOrgid") String payOrgid, @Param("version") String version,
                                            @Param("type") Integer type);

    /** Non-empty files first, so get(0) of a group tells whether a real file exists. */
    @Select("SELECT * FROM send_pay_org_monitor WHERE version BETWEEN #{start} AND #{end}"
            + " AND send_file_type = #{type} ORDER BY is_empty_file, id DESC")
    List<SendPayOrgMonitor> findByVersion(@Param("start") String start, @Param("end") String end,
                                          @Param("type") Integer type);

    /**
     * A row matches when its version starts with day, so one day prefix picks up every version of
     * that day. Rows with a null pay_orgid are left out. types must hold at least one code, or the
     * IN list is empty. Results run by version, then by id.
     */
    @Select("<script>SELECT * FROM send_pay_org_monitor WHERE version LIKE CONCAT(#{day}, '%')"
            + " AND pay_orgid IS NOT NULL AND send_file_type IN "
            + "<foreach collection='types' item='t' open='(' separator=',' close=')'>#{t}</foreach>"
            + " ORDER BY version, id</script>")
    List<SendPayOrgMonitor> findDayCheckList(@Param("day") String day, @Param("types") Collection<Integer> types);

    /**
     * Counts distinct versions in an inclusive text range: rows at versions A, A and B inside the
     * range give 2. COUNT yields 0, not null, when nothing matches.
     */
    @Select("SELECT COUNT(DISTINCT version) FROM send_pay_org_monitor WHERE send_file_type = #{type}"
            + " AND pay_orgid = #{payOrgid} AND version BETWEEN #{start} AND #{end}")
    Integer countOrgVersion(@Param("type") Integer type, @Param("payOrgid") String payOrgid,
                            @Param("start") String start, @Param("end") String end);
}
