/*
 * Keeps the bookkeeping for range-partitioned tables: findAll lists the tables, addPartition
 * splits p_max at a new bound, and updateLastRangeDate records that bound in table_partition. They
 * are separate statements, and under MySQL an ALTER TABLE commits implicitly, so the ALTER and the
 * bookkeeping update are not one transaction.
 */
package com.privevia.selfclse.persistense.mapper;

import com.privevia.selfclse.persistense.beans.TablePartition;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

import java.util.List;

@Mapper
public interface TablePartitionMapper {

    @Select("SELECT id, table_name, file_name, last_range_date FROM table_partition ORDER BY id")
    List<TablePartition> findAll();

    /** Splits the catch-all partition p_max at end, the new partition named fileName taking the rows before it. */
    @Update("ALTER TABLE ${tableName} REORGANIZE PARTITION p_max INTO ("
            + "PARTITION ${fileName} VALUES LESS THAN (#{end}), PARTITION p_max VALUES LESS THAN (MAXVALUE))")
    void addPartition(@Param("tableName") String tableName, @Param("fileName") String fileName, @Param("end") String end);

    /**
     * Returns the affected row count; 0 means no table_partition row has that id.
     */
    @Update("UPDATE table_partition SET last_range_date = #{lastRangeDate} WHERE id = #{id}")
    int updateLastRangeDate(@Param("id") Long id, @Param("lastRangeDate") String lastRangeDate);
}
