/*
 * Tests the online-refund download job against the clearing-center test server from
 * ClearingCenterSupport. The serve method publishes a package for a version; the job downloads it,
 * keeps the download zip, stores each record in refund_online_info linked to a
 * send_pay_org_monitor row of send_file_type 7 for its pay org, and writes zips for the orgs that
 * take online refunds. Before each test the reset method clears the zip folder and the three
 * tables and seeds four orgs, one of which is '77' without refund support. The monitors helper
 * renders each monitor row as org, a colon, then the is_empty_file and is_support_refund_online
 * digits.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.api.sdk.bean.ORG_REFUNDONLINE;
import com.privevia.selfclse.timing.JobTestBase;
import com.privevia.selfclse.timing.business.utils.JsonUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DownloadRefundOnlineJobHandlerTest extends JobTestBase {
    @Value("${local.jsonZipDir}")
    private String zipDir;
    @Value("${clse.self.orgCode}")
    private String orgCode;
    @Value("${clse.psbc.cardCode}")
    private String psbc;
    @Autowired
    private DownloadRefundOnlineJobHandler handler;

    @BeforeEach
    void reset() throws Exception {
        ClearingCenterSupport.reset(zipDir);
        jdbc.update("DELETE FROM send_pay_org_monitor");
        jdbc.update("DELETE FROM refund_online_info");
        jdbc.update("DELETE FROM self_pay_org_info");
        // 77 takes no online refunds; the PSBC org gets no empty packages
        jdbc.update("INSERT INTO self_pay_org_info (code, is_support_refund_online) VALUES ('31', 1), ('49', 1), ('77', 0), (?, 1)", psbc);
    }

    private List<String> monitors(String version) {
        return jdbc.queryForList("SELECT CONCAT(pay_orgid, ':', is_empty_file, is_support_refund_online) FROM send_pay_org_monitor"
                + " WHERE version = ? AND send_file_type = 7 ORDER BY pay_orgid", String.class, version);
    }

    private Map<String, String> zip(String org, String version) throws Exception {
        return ClearingCenterSupport.unzip(Paths.get(zipDir, "ETCTS_REFUNDONLINE_RES_" + org + "_" + version + ".zip"));
    }

    @Test
    void storesRecordsAndPacksThemPerOrg() throws Exception {
        // The data name is the downloaded package, which stays in the zip folder after the run.
        String v = "2020110914", data = "ETCTS_REFUNDONLINE_RES_" + orgCode + "_" + v + "_DATA.zip";
        // The message-5 file holds three records: U1 with a card id, U2 with only an OBU id, and
        // U3 with card id "0".
        ClearingCenterSupport.serve("ETCTS_REFUNDONLINE_RES_" + orgCode + "_" + v, orgCode + "_5_" + v + ".json",
                "[{\"unpayId\":\"U1\",\"cardId\":\"43011611233112345678\",\"fee\":100,\"applyTime\":\"2020-11-09T13:00:00\"},"
                        + "{\"unpayId\":\"U2\",\"obuId\":\"430116771234\",\"fee\":200},{\"unpayId\":\"U3\",\"cardId\":\"0\",\"fee\":300}]");
        // A second file with id 0 holds an empty JSON array.
        ClearingCenterSupport.serve("ETCTS_REFUNDONLINE_RES_" + orgCode + "_" + v, orgCode + "_0_" + v + ".json", "[]");

        // Running twice with the same version must leave exactly the same monitor and refund rows,
        // so nothing is stored twice.
        for (int i = 0; i < 2; i++) { // the second run adds nothing
            assertTrue(succeeded(run("downloadRefundOnlineJobHandler", v)));
            // For example "31:01" reads as not empty and supporting, and "77:10" reads as empty
            // and not supporting.
            assertEquals(Arrays.asList("31:01", "49:11", "77:10", "AA:10"), monitors(v));
            assertEquals(Arrays.asList("31:U1", "77:U2", "AA:U3"), jdbc.queryForList("SELECT CONCAT(m.pay_orgid, ':', r.unpay_id)"
                    + " FROM refund_online_info r JOIN send_pay_org_monitor m ON m.id = r.send_monitor_id WHERE r.message_id = 5"
                    + " AND r.version = ? AND r.req_file_name = ? AND r.pay_org_id = m.pay_orgid ORDER BY 1", String.class, v, data));
        }
        // zips only for supporting orgs, the download kept, no folders left
        assertEquals(new TreeSet<>(Arrays.asList("ETCTS_REFUNDONLINE_RES_31_" + v + ".zip", "ETCTS_REFUNDONLINE_RES_49_" + v + ".zip", data)),
                ClearingCenterSupport.names(Paths.get(zipDir)));
        Map<String, String> zip31 = zip("31", v);
        String name = zip31.keySet().iterator().next();
        // The org's single entry is named org, a positive number and the version, with no folder
        // prefix.
        assertTrue(name.matches("31_[1-9][0-9]*_" + v + "\\.json"), name);
        ORG_REFUNDONLINE[] records = JsonUtils.readValue(zip31.get(name), ORG_REFUNDONLINE[].class);
        assertEquals(1, records.length);
        assertEquals("U1", records[0].getUnpayId());
        assertEquals("2020-11-09T13:00:00", records[0].getApplyTime());
        // Org 49 has no records, so its zip holds the empty array under a folder named after the
        // package.
        assertEquals("[]", zip("49", v).get("ETCTS_REFUNDONLINE_RES_49_" + v + "/49_0_" + v + ".json"));
    }

    @Test
    void refusedDownloadFailsTheJob() throws Exception {
        // the stand-in answers 401
        assertFalse(succeeded(runWith(handler, "confAuth", " ", "downloadRefundOnlineJobHandler", "2020110915")));
        assertTrue(monitors("2020110915").isEmpty());
    }

    @Test
    void noDataAnswerGivesEmptyPackages() throws Exception {
        String v = "2020110915";
        // Nothing is served for this version, so the job records each org without data.
        assertTrue(succeeded(run("downloadRefundOnlineJobHandler", v)));
        assertEquals(Arrays.asList("31:11", "49:11", "77:10"), monitors(v));
        // Org 31's empty entry holds the JSON string "" and has no folder prefix, while org 49's
        // holds "[]" inside the package folder.
        assertEquals("\"\"", zip("31", v).get("31_0_" + v + ".json"));
        assertEquals("[]", zip("49", v).get("ETCTS_REFUNDONLINE_RES_49_" + v + "/49_0_" + v + ".json"));
        // Only the two supporting orgs 31 and 49 get zips; org '77' gets a monitor row but no
        // file, and there is no download zip to keep.
        assertEquals(2, ClearingCenterSupport.names(Paths.get(zipDir)).size());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM refund_online_info", Integer.class));
    }
}
