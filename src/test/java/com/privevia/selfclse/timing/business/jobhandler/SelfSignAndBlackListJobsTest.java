/*
 * Drives the sign-up and blacklist package jobs, which for an org build one zip per day after the
 * latest version in send_pay_org_monitor (type 5 for sign-ups, 6 for the blacklist) and record
 * each day there. A day with data yields a zip with one JSON array entry; a day without yields an
 * entry numbered 0. reset() clears the package folder and these rows before each test, so monitor
 * counts cover only rows the test inserts.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privevia.selfclse.timing.JobTestBase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import stubs.XxlJobAdminStub;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SelfSignAndBlackListJobsTest extends JobTestBase {
    /**
     * A version seeded at D3 leaves D2 and D1 for the jobs to fill.
     */
    private static final String D1 = PackageFiles.daysAgo(1), D2 = PackageFiles.daysAgo(2), D3 = PackageFiles.daysAgo(3);
    @Value("${local.jsonZipDir}")
    private String dir;

    @BeforeEach
    void reset() {
        PackageFiles.emptyDir(dir);
        jdbc.update("DELETE FROM send_pay_org_monitor WHERE send_file_type IN (5, 6)");
        jdbc.update("DELETE FROM self_wx_sign_info");
        jdbc.update("DELETE FROM self_black_list");
    }

    /** The single JSON array of the package of that type, org and day (entry named org_id_day). */
    private JsonNode array(int type, String org, String day) throws Exception {
        // Reads the monitor row for that type, org and day, then opens the zip at its
        // send_file_path.
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM send_pay_org_monitor WHERE send_file_type = ?"
                + " AND pay_orgid = ? AND version = ?", type, org, day);
        assertEquals(0, row.get("is_empty_file"));
        Map<String, String> entries = PackageFiles.entries((String) row.get("send_file_path"));
        assertEquals(1, entries.size());
        // The middle number must be non-zero with no leading zero, unlike the _0_ of an empty
        // package.
        assertTrue(entries.keySet().iterator().next().matches(org + "_[1-9]\\d*_" + day + "\\.json"));
        return new ObjectMapper().readTree(entries.values().iterator().next());
    }

    private void assertEmptyPackage(int type, String zipPrefix, String org, String day) throws Exception {
        // An empty day is flagged 1, and its zip, named from prefix, org and day, holds only the
        // org_0_day entry.
        assertEquals(1, jdbc.queryForObject("SELECT is_empty_file FROM send_pay_org_monitor WHERE send_file_type = ?"
                + " AND pay_orgid = ? AND version = ?", Integer.class, type, org, day));
        assertEquals("{" + org + "_0_" + day + ".json=\"\"}",
                PackageFiles.entries(dir + "/" + zipPrefix + org + "_" + day + ".zip").toString());
    }

    private void sign(String org, String openId, String day) {
        // update_time at noon of the given day puts the sign-up into that day's package;
        // wx_sign_time is fixed so its formatting can be checked.
        jdbc.update("INSERT INTO self_wx_sign_info (pay_org_id, open_id, vehicle_plate, sign_channel, wx_sign_time,"
                + " update_time) VALUES (?, ?, 'A1', '101', '2024-05-09 08:15:00', ?)", org, openId, day + "120000");
    }

    @Test
    void signJobBackfillsDaysAfterLastVersion() throws Exception {
        // An empty package already recorded at D3 makes D2 and D1 the days still due for org 61.
        jdbc.update("INSERT INTO send_pay_org_monitor (version, pay_orgid, send_file_type, is_empty_file)"
                + " VALUES (?, '61', 5, 1)", D3);
        sign("61", "o1", D2);
        sign("61", "o2", D2);
        sign("54", "o3", D1);

        // D2 is expected to hold o1 and o2, D1 an empty package, and o3 of org 54 neither.
        assertTrue(succeeded(run("generateSelfSignInfoJobHandler", "61")));
        JsonNode signs = array(5, "61", D2);
        assertEquals(2, signs.size());
        assertEquals("o1", signs.get(0).get("openId").asText());
        // The timestamp comes out in ISO form with a T.
        assertEquals("2024-05-09T08:15:00", signs.get(0).get("wxSignTime").asText());
        Iterator<String> keys = signs.get(0).fieldNames();
        assertEquals("idType", keys.next());
        assertEquals("idNum", keys.next());
        assertEmptyPackage(5, "ETCTS_SELFWXSIGN_RES_", "61", D1);

        // The second parameter is an end day; org 54 has no earlier version, yet only a D1 package
        // holding o3 is built.
        assertTrue(succeeded(run("generateSelfSignInfoJobHandler", "54," + D1)));
        assertEquals("o3", array(5, "54", D1).get(0).get("openId").asText());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM send_pay_org_monitor WHERE send_file_type = 5"
                + " AND send_status <> 0", Integer.class));

        // nothing left to do, an end day from today on, no org
        XxlJobAdminStub.Run again = run("generateSelfSignInfoJobHandler", "61");
        assertFalse(succeeded(again));
        assertTrue(again.result.getMsg().contains("必须大于startVersion"));
        XxlJobAdminStub.Run today = run("generateSelfSignInfoJobHandler", "54," + PackageFiles.daysAgo(0));
        assertTrue(today.result.getMsg().contains("必须小于当天"));
        // Without any parameter the message states that payOrgId is required.
        assertEquals("error:payOrgId必填", run("generateSelfSignInfoJobHandler", null).result.getMsg());
        // D3, D2 and D1 for 61 plus D1 for 54; the failed runs added none.
        assertEquals(4, jdbc.queryForObject("SELECT COUNT(*) FROM send_pay_org_monitor WHERE send_file_type = 5", Integer.class));
    }

    @Test
    void aDayWhoseZipCannotBeWrittenFailsTheRunAndIsBuiltNext() throws Exception {
        sign("61", "o1", D2);
        // Each entry: job name, zip name prefix and monitor file type.
        String[][] jobs = {{"generateSelfSignInfoJobHandler", "ETCTS_SELFWXSIGN_RES_", "5"},
                {"generateSelfBlackListInfoJobHandle", "ETCTS_SELFALLBLACK_RES_", "6"},
                {"generateSelfBlackListInfoJobHandle", "ETCTS_SELFALLBLACK_RES_", "6"}};
        for (String[] job : jobs) {
            jdbc.update("DELETE FROM send_pay_org_monitor WHERE send_file_type = ?", job[2]);
            jdbc.update("INSERT INTO send_pay_org_monitor (version, pay_orgid, send_file_type, is_empty_file)"
                    + " VALUES (?, '61', ?, 1)", D3, job[2]);
            assertTrue(new File(dir, job[1] + "61_" + D2 + ".zip").mkdirs()); // a folder where the zip should go
            // The run must fail and record neither D2 nor D1, so D2 stays the next day to build.
            assertFalse(succeeded(run(job[0], "61")));
            assertEquals(Collections.singletonList(D3), jdbc.queryForList("SELECT version FROM send_pay_org_monitor"
                    + " WHERE send_file_type = ?", String.class, job[2]));
            // the second blacklist run has rows to pack
            jdbc.update("INSERT INTO self_black_list (pay_org_id, card_no) VALUES ('61', 'K1')");
        }
    }

    @Test
    void blackListJobPacksWholeListPerDay() throws Exception {
        for (String card : new String[]{"K1", "K2", "K3"}) {
            jdbc.update("INSERT INTO self_black_list (pay_org_id, sign_channel_code, vehicle_plate, vehicle_plate_color,"
                    + " operate_time, type, card_no, obu_id, status, reason) VALUES ('61', '101', 'A1', 1,"
                    + " '2024-05-09 08:15:00', 2, ?, 'O1', 1, 'unpaid')", card);
        }
        // The D3 row is flagged non-empty and still serves as the last version.
        jdbc.update("INSERT INTO send_pay_org_monitor (version, pay_orgid, send_file_type, is_empty_file)"
                + " VALUES (?, '61', 6, 0)", D3);

        assertTrue(succeeded(run("generateSelfBlackListInfoJobHandle", "61")));
        // D2 and D1 each hold the whole three-row list, not only rows changed that day.
        for (String day : new String[]{D2, D1}) {
            JsonNode list = array(6, "61", day);
            assertEquals(3, list.size());
            // card_no comes out as cardId, sign_channel_code as signChannel, and operate_time in
            // ISO form.
            assertEquals("{\"payOrgId\":\"61\",\"signChannel\":\"101\",\"vehiclePlate\":\"A1\",\"vehiclePlateColor\":1,"
                    + "\"operateTime\":\"2024-05-09T08:15:00\",\"type\":2,\"cardId\":\"K1\",\"obuId\":\"O1\",\"status\":1,"
                    + "\"reason\":\"unpaid\"}", list.get(0).toString());
        }
        // Org 54 has no rows and no earlier version, yet gets an empty package for D1.
        assertTrue(succeeded(run("generateSelfBlackListInfoJobHandle", "54")));
        assertEmptyPackage(6, "ETCTS_SELFALLBLACK_RES_", "54", D1);
        assertEquals(4, jdbc.queryForObject("SELECT COUNT(*) FROM send_pay_org_monitor WHERE send_file_type = 6", Integer.class));
    }
}
