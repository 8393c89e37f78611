/*
 * Finds a download log entry by version, type and business key.
 */
package com.privevia.selfclse.persistense.mapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.SelfClseDownloadLog;

@Mapper
public interface SelfClseDownloadLogMapper {

    /**
     * All three values must match. The result is null when nothing matches, and only one row is
     * returned if several do.
     */
    @Select("SELECT * FROM self_clse_download_log WHERE version = #{version} AND type = #{type}"
            + " AND business_key = #{businessKey} LIMIT 1")
    SelfClseDownloadLog findByVersion(@Param("version") String version, @Param("type") Integer type,
                                      @Param("businessKey") String businessKey);
}
