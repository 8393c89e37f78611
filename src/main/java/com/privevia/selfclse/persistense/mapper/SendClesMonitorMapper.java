/*
 * Logs each file sent in send_cles_monitor and reads the log back by file type, org and version.
 * Insert writes the generated key into the monitor object, and SendClesMonitorService relies on
 * that to link a refund result to the new monitor row.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.SendClesMonitor;

@Mapper
public interface SendClesMonitorMapper {

    /**
     * useGeneratedKeys puts the new auto-increment key into monitor.id; the int returned is the
     * affected row count, 1 when the row is written.
     */
    @Insert("INSERT INTO send_cles_monitor (insert_time, orgid, version, send_file_name, send_file_path, send_file_time,"
            + " send_file_type, send_status, is_empty_file) VALUES (#{insertTime}, #{orgid}, #{version}, #{sendFileName},"
            + " #{sendFilePath}, #{sendFileTime}, #{sendFileType}, #{sendStatus}, #{isEmptyFile})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(SendClesMonitor monitor);

    /**
     * MAX over a text column compares strings, so it finds the latest version only if all versions
     * share one fixed-width format; null when the type has no rows.
     */
    @Select("SELECT MAX(version) FROM send_cles_monitor WHERE send_file_type = #{type}")
    String getMaxVersion(@Param("type") Integer type);

    /** Newest first. */
    @Select("SELECT * FROM send_cles_monitor WHERE orgid = #{orgid} AND version = #{version}"
            + " AND send_file_type = #{type} ORDER BY id DESC")
    List<SendClesMonitor> findByCondition(@Param("orgid") String orgid, @Param("version") String version,
                                          @Param("type") Integer type);
}
