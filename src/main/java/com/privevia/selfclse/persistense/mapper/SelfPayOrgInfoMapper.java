/*
 * Reads every row of self_pay_org_info, sorted by code.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.SelfPayOrgInfo;

@Mapper
public interface SelfPayOrgInfoMapper {

    @Select("SELECT * FROM self_pay_org_info ORDER BY code")
    List<SelfPayOrgInfo> getAllList();
}
