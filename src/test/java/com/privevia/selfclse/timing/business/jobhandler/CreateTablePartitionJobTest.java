/*
 * Tests createTablePartitionJob on sc_deduction_result. Before every test, reset re-partitions
 * that table by create_time with the single partition p_max. A table_partition row supplies the
 * partition name prefix and the last month covered. A run is expected to add prefix + next month
 * ahead of p_max and to record that month. Further runs are expected to skip a table that is
 * already up to date, or to fail when the partition already exists.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.timing.JobTestBase;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CreateTablePartitionJobTest extends JobTestBase {

    @BeforeEach
    void reset() {
        // Each test starts from one catch-all partition and no table_partition rows.
        jdbc.update("DELETE FROM table_partition");
        jdbc.update("DELETE FROM sc_deduction_result");
        jdbc.execute("ALTER TABLE sc_deduction_result PARTITION BY RANGE COLUMNS(create_time) "
                + "(PARTITION p_max VALUES LESS THAN (MAXVALUE))");
    }

    private List<String> partitions() {
        // Partition names in their range order, so p_max comes last.
        return jdbc.queryForList("SELECT PARTITION_NAME FROM information_schema.PARTITIONS WHERE TABLE_SCHEMA = DATABASE()"
                + " AND TABLE_NAME = 'sc_deduction_result' ORDER BY PARTITION_ORDINAL_POSITION", String.class);
    }

    @Test
    void addsNextMonthPartitionOnceAndRecordsIt() throws Exception {
        Date now = new Date();
        String thisMonth = DateUtil.format(now, DateUtil.FORMAT_YYYYMM);
        // The month the test treats as next month, in the form of DateUtil.FORMAT_YYYYMM.
        String nextMonth = DateUtil.format(DateUtil.addDay(now, 1, (short) 1), DateUtil.FORMAT_YYYYMM);
        jdbc.update("INSERT INTO table_partition (table_name, file_name, last_range_date) VALUES "
                + "('sc_deduction_result', 'p_scdr_', ?)", thisMonth);

        assertTrue(succeeded(run("createTablePartitionJob", null)));
        // The new partition is placed before p_max.
        assertEquals(List.of("p_scdr_" + nextMonth, "p_max"), partitions());
        assertEquals(nextMonth, jdbc.queryForObject("SELECT last_range_date FROM table_partition", String.class));
        // rows of next month land in the new partition
        jdbc.update("INSERT INTO sc_deduction_result (list_no, create_time) VALUES ('L1', ?)",
                DateUtil.addDay(now, 1, (short) 1));
        // A row dated next month must be found in the new partition.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM sc_deduction_result PARTITION (p_scdr_" + nextMonth + ")"
                + " WHERE list_no = 'L1'", Integer.class));

        // up to date: the month after next is skipped
        assertTrue(succeeded(run("createTablePartitionJob", null)));
        // The second run adds no partition and leaves last_range_date at next month.
        assertEquals(2, partitions().size());
        assertEquals(nextMonth, jdbc.queryForObject("SELECT last_range_date FROM table_partition", String.class));
    }

    @Test
    void blankLastRangeTakesNextMonthAndExistingPartitionFails() throws Exception {
        String nextMonth = DateUtil.format(DateUtil.addDay(new Date(), 1, (short) 1), DateUtil.FORMAT_YYYYMM);
        // No last_range_date is given, yet the run is expected to create the partition for next
        // month.
        jdbc.update("INSERT INTO table_partition (table_name, file_name) VALUES ('sc_deduction_result', 'p_blank_')");
        assertTrue(succeeded(run("createTablePartitionJob", null)));
        assertTrue(partitions().contains("p_blank_" + nextMonth));

        // a month given as param applies as is; adding a partition that already exists fails the job
        assertFalse(succeeded(run("createTablePartitionJob", nextMonth)));
        // The failed run leaves last_range_date at next month.
        assertEquals(nextMonth, jdbc.queryForObject("SELECT last_range_date FROM table_partition", String.class));
    }
}
