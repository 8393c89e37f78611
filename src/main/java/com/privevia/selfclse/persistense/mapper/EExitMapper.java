package com.privevia.selfclse.persistense.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface EExitMapper {

    @Update("<script>UPDATE e_exit SET had_create_send_file = #{code} WHERE id IN "
            + "<foreach collection='ids' item='i' open='(' separator=',' close=')'>#{i}</foreach></script>")
    int updateHadCreateSendFile(@Param("ids") List<Long> ids, @Param("code") Integer code);
}
