/*
 * Tests the refund-sync download job: the clearing-center test server serves a message-7 package
 * of two refund records, and the job stores them in refund_sync_info linked to
 * send_pay_org_monitor rows of send_file_type 8, one row per seeded org. The job writes no per-org
 * files.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.timing.JobTestBase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DownloadRefundSyncJobHandlerTest extends JobTestBase {
    @Value("${local.jsonZipDir}")
    private String zipDir;
    @Value("${clse.self.orgCode}")
    private String orgCode;
    @Autowired
    private DownloadRefundSyncJobHandler handler;

    @BeforeEach
    void reset() throws Exception {
        ClearingCenterSupport.reset(zipDir);
        jdbc.update("DELETE FROM send_pay_org_monitor");
        jdbc.update("DELETE FROM refund_sync_info");
        jdbc.update("DELETE FROM self_pay_org_info");
        // Orgs 31 and 49 support online refunds and 77 does not; the support flag is copied onto
        // each monitor row.
        jdbc.update("INSERT INTO self_pay_org_info (code, is_support_refund_online) VALUES ('31', 1), ('49', 1), ('77', 0)");
    }

    @Test
    void storesTheRefundLogWithOneRowPerOrg() throws Exception {
        // The data name is the downloaded package, the only file expected to remain.
        String v = "2020110914", data = "ETCTS_REFUNDSYNC_RES_" + orgCode + "_" + v + "_DATA.zip";
        ClearingCenterSupport.serve("ETCTS_REFUNDSYNC_RES_" + orgCode + "_" + v, orgCode + "_7_" + v + ".json",
                "[{\"cardid\":\"43011611233112345678\",\"fee\":100,\"recvtime\":\"2020-11-09T10:00:00\"},"
                        + "{\"obuid\":\"430116771234\",\"fee\":200,\"recvtime\":\"2020-11-09T11:30:00\"}]");

        // Running twice with the same version must not duplicate monitor or refund rows.
        for (int i = 0; i < 2; i++) { // the second run adds nothing
            assertTrue(succeeded(run("downloadRefundSyncJobHandler", v)));
            // Org 77 still gets a row, marked non-empty, so sync rows are written whatever the
            // support flag; only 49, which gets no record, is marked empty.
            assertEquals(Arrays.asList("31:01", "49:11", "77:00"), jdbc.queryForList("SELECT CONCAT(pay_orgid, ':',"
                    + " is_empty_file, is_support_refund_online) FROM send_pay_org_monitor WHERE version = ? AND send_file_type = 8"
                    + " ORDER BY pay_orgid", String.class, v));
            // The card-id record lands on 31 and the OBU-id record on 77, with recvtime stored as
            // a plain date-time.
            assertEquals(Arrays.asList("31:100:2020-11-09 10:00:00", "77:200:2020-11-09 11:30:00"), jdbc.queryForList(
                    "SELECT CONCAT(m.pay_orgid, ':', r.fee, ':', r.recvtime) FROM refund_sync_info r JOIN send_pay_org_monitor m"
                            + " ON m.id = r.send_monitor_id WHERE r.message_id = 7 AND r.version = ? AND r.req_file_name = ?"
                            + " AND r.org_id = ? ORDER BY 1", String.class, v, data, orgCode));
        }
        // no per-org files; the download is kept
        assertEquals(Collections.singleton(data), ClearingCenterSupport.names(Paths.get(zipDir)));

        // a refused download (the stand-in answers 401) fails the job
        assertFalse(succeeded(runWith(handler, "confAuth", " ", "downloadRefundSyncJobHandler", "2020110915")));
    }
}
