/*
 * Reads the self_black_list entries of one pay org.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.SelfBlackList;

@Mapper
public interface SelfBlackListMapper {

    /**
     * Returns all of the org's rows in id order, or an empty list when it has none.
     */
    @Select("SELECT * FROM self_black_list WHERE pay_org_id = #{payOrgId} ORDER BY id")
    List<SelfBlackList> findAllList(@Param("payOrgId") String payOrgId);
}
