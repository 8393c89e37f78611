/*
 * Tests the deduction-result sync job by seeding the sc_deduction_result and
 * deduction_transaction_info tables, running the job through the shared runner and reading both
 * tables back. The result helper inserts an unsynced result with amount 1500, org '49', plate
 * 'A12345' and colour 0; synced reads back its is_sync_success flag. Both tables are emptied
 * before every test so that rows from one case never reach the next.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.timing.JobTestBase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeductionResultSyncJobHandlerTest extends JobTestBase {

    @BeforeEach
    void reset() {
        jdbc.update("DELETE FROM sc_deduction_result");
        jdbc.update("DELETE FROM deduction_transaction_info");
    }

    private void result(String listNo) {
        jdbc.update("INSERT INTO sc_deduction_result (list_no, amt, charge_back_time, org_id, vehicle_plate,"
                + " vehicle_plate_color, is_sync_success) VALUES (?, 1500, '2024-03-02 10:20:30', '49', 'A12345', 0, 0)", listNo);
    }

    private int synced(String listNo) {
        return jdbc.queryForObject("SELECT is_sync_success FROM sc_deduction_result WHERE list_no = ?", Integer.class, listNo);
    }

    @Test
    void copiesResultsOntoTransactionsAndFlagsThem() throws Exception {
        jdbc.update("INSERT INTO deduction_transaction_info (list_no, fee) VALUES ('L1', 2000)");
        result("L1");

        assertTrue(succeeded(run("deductionResultSyncJobHandler", null)));
        // DATE_FORMAT turns the timestamp into text, so the check does not depend on which Java
        // type the driver returns for the column.
        Map<String, Object> info = jdbc.queryForMap("SELECT *, DATE_FORMAT(last_deduction_time, '%Y-%m-%d %T') AS t"
                + " FROM deduction_transaction_info WHERE list_no = 'L1'");
        // The balance comes from the result's amount of 1500, not from the transaction's own fee
        // of 2000, so the job overwrites rather than adds.
        assertEquals(1500L, ((Number) info.get("fund_balance")).longValue());
        assertEquals("2024-03-02 10:20:30", info.get("t"));
        assertEquals(1, ((Number) info.get("deduction_status")).intValue());
        assertEquals("49", info.get("pay_org_id"));
        // The vehicle id is the plate and colour joined by an underscore: 'A12345' and 0 give
        // "A12345_0".
        assertEquals("A12345_0", info.get("vehicle_id"));
        assertEquals(1, synced("L1"));
        assertNotNull(jdbc.queryForObject("SELECT update_time FROM sc_deduction_result WHERE list_no = 'L1'", Object.class));
    }

    @Test
    void missingTransactionFailsAndStaysUnsynced() throws Exception {
        // Only L1 has a transaction row, so L2's result has nothing to copy onto.
        jdbc.update("INSERT INTO deduction_transaction_info (list_no) VALUES ('L1')");
        result("L1");
        result("L2");

        assertFalse(succeeded(run("deductionResultSyncJobHandler", null)));
        // L1 is still flagged although the run failed as a whole, so each result is handled and
        // committed on its own and one unmatched row does not undo the others.
        assertEquals(1, synced("L1"));
        assertEquals(0, synced("L2"));

        // With the unmatched result removed, an empty result table gives a successful run, which
        // shows the earlier failure came from L2 alone.
        jdbc.update("DELETE FROM sc_deduction_result");
        assertTrue(succeeded(run("deductionResultSyncJobHandler", null)));
    }

    @Test
    void failedQueryFailsTheJob() throws Exception {
        // Renaming the table makes the job's query fail; the finally block restores the name so
        // later tests find the table again.
        jdbc.execute("RENAME TABLE sc_deduction_result TO sc_deduction_result_away");
        try {
            assertFalse(succeeded(run("deductionResultSyncJobHandler", null)));
        } finally {
            jdbc.execute("RENAME TABLE sc_deduction_result_away TO sc_deduction_result");
        }
    }
}
