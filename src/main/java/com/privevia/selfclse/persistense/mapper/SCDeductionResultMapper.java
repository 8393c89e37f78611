/*
 * Lists deduction results by their sync flag, and records the outcome of syncing one result by id.
 */
package com.privevia.selfclse.persistense.mapper;

import com.privevia.selfclse.persistense.beans.SCDeductionResult;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

import java.util.List;

@Mapper
public interface SCDeductionResultMapper {

    /**
     * Only example.isSyncSuccess is read. When it is null, <where> emits nothing and every row
     * comes back.
     */
    @Select("<script>SELECT id, list_no, amt, charge_back_time, org_id, vehicle_plate, vehicle_plate_color,"
            + " is_sync_success, update_time FROM sc_deduction_result"
            + "<where><if test='isSyncSuccess != null'>is_sync_success = #{isSyncSuccess}</if></where> ORDER BY id</script>")
    List<SCDeductionResult> selectList(SCDeductionResult example);

    /**
     * Both columns come from the bean, so a null updateTime stores null. Only the row with that id
     * changes.
     */
    @Update("UPDATE sc_deduction_result SET is_sync_success = #{isSyncSuccess}, update_time = #{updateTime} WHERE id = #{id}")
    int update(SCDeductionResult result);
}
