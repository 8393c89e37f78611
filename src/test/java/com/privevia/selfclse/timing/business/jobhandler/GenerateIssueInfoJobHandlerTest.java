/*
 * Tests the issue-info packaging job. For each pay org it packs pending card_info and obu_info
 * rows into a zip for the current 15-minute version and writes empty zips for every earlier
 * version back to a start point, recording each in send_pay_org_monitor with send_file_type 4. The
 * job parameter is two comma-separated parts; the second part moves the start point and must be
 * numeric. Before each test the reset method empties the zip folder and tables, seeds orgs 54 and
 * 61, and waits out the end of a quarter hour. The head helper reads the single JSON entry of an
 * org's zip for a given version.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privevia.selfclse.timing.JobTestBase;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import stubs.XxlJobAdminStub;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GenerateIssueInfoJobHandlerTest extends JobTestBase {
    /**
     * One version slot of 15 minutes, 900000 ms.
     */
    private static final long SLOT = 15 * 60_000;
    @Value("${local.jsonZipDir}")
    private String dir;

    @BeforeEach
    void reset() throws InterruptedException {
        PackageFiles.emptyDir(dir);
        jdbc.update("DELETE FROM send_pay_org_monitor WHERE send_file_type = 4");
        jdbc.update("DELETE FROM self_pay_org_info");
        jdbc.update("DELETE FROM card_info");
        jdbc.update("DELETE FROM obu_info");
        jdbc.update("INSERT INTO self_pay_org_info (code) VALUES ('54'), ('61')");
        // This is the time left until the next quarter hour. At 10:14:45 it is 15000 ms, below
        // 30000, so the test sleeps about 16 s into the 10:15 slot.
        long left = SLOT - System.currentTimeMillis() % SLOT;
        if (left < 30_000) { // keep both runs of a test in one 15-minute version
            Thread.sleep(left + 1000);
        }
    }

    private void card(String no, String org) {
        // Each card is pending, with had_create_send_file 0, and has its plate colour stored as
        // the text '1'.
        jdbc.update("INSERT INTO card_info (face_card_num, pay_org_id, vehicle_plate, vehicle_plate_color, card_type,"
                + " sign_channel, had_create_send_file, insert_time) VALUES (?, ?, 'A1', '1', '22', '101', 0, NOW())", no, org);
    }

    private void obu(String no, String org) {
        jdbc.update("INSERT INTO obu_info (serial_number, pay_org_id, vehicle_plate, vehicle_plate_color, sign_channel,"
                + " had_create_send_file) VALUES (?, ?, 'A1', '2', '101', 0)", no, org);
    }

    private String zip(String org, String version) {
        return jdbc.queryForObject("SELECT send_file_path FROM send_pay_org_monitor WHERE send_file_type = 4"
                + " AND pay_orgid = ? AND version = ?", String.class, org, version);
    }

    private JsonNode head(String org, String version) throws Exception {
        Map<String, String> entries = PackageFiles.entries(zip(org, version));
        assertEquals(1, entries.size());
        // The entry name is org, a positive number and the version.
        assertTrue(entries.keySet().iterator().next().matches(org + "_[1-9]\\d*_" + version + "\\.json"));
        return new ObjectMapper().readTree(entries.values().iterator().next());
    }

    @Test
    void packsNewCardsAndObusIntoCurrentVersionAndEmptyZipsBefore() throws Exception {
        card("C1", "61");
        card("C2", "61");
        obu("O1", "61");
        obu("O2", "54");
        Date now = new Date();
        // Flooring now to the slot gives the current version; for example 10:37 becomes 10:30 in
        // yyyyMMddHHmm form.
        String current = DateUtil.format(new Date(now.getTime() - now.getTime() % SLOT), DateUtil.FORMAT_YYYYMMDDHHMM);
        // The earliest version is DateUtil.addDay(now, -2, 3) truncated to the hour, with "00"
        // added for the minutes.
        String first = DateUtil.format(DateUtil.addDay(now, -2, (short) 3), DateUtil.FORMAT_YYYYMMDDHH) + "00";

        assertTrue(succeeded(run("generateIssueInfoJobHandler", "00,-2")));
        JsonNode head61 = head("61", current);
        assertEquals(2, head61.get("cardCount").asInt());
        assertEquals(1, head61.get("obuCount").asInt());
        assertEquals("C1", head61.at("/issueCardRecords/0/faceCardNum").asText());
        // The colour stored as text '1' is written as the number 1.
        assertEquals(1, head61.at("/issueCardRecords/0/vehiclePlateColor").intValue());
        assertTrue(head61.at("/issueCardRecords/0/signChannel").isNull());
        assertEquals("O1", head61.at("/issueObuRecords/0/serialNumber").asText());
        // ZHONG_SHI (54) gets the sign channel; no cards leaves the card side empty
        JsonNode head54 = head("54", current);
        assertEquals(0, head54.get("cardCount").asInt());
        // With no cards, the card list is JSON null rather than an empty array.
        assertTrue(head54.get("issueCardRecords").isNull());
        assertEquals("101", head54.at("/issueObuRecords/0/signChannel").asText());
        // Every card and OBU must be marked as packed after the run.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM card_info WHERE had_create_send_file <> 1", Integer.class)
                + jdbc.queryForObject("SELECT COUNT(*) FROM obu_info WHERE had_create_send_file <> 1", Integer.class));

        // every earlier version since two hours back gets an empty zip, one row per org and version
        int slots = (int) ((now.getTime() - DateUtil.stringToDate(first, DateUtil.FORMAT_YYYYMMDDHHMM).getTime()) / SLOT) + 1;
        for (String org : new String[]{"54", "61"}) {
            List<Map<String, Object>> rows = jdbc.queryForList("SELECT version, is_empty_file, send_status FROM"
                    + " send_pay_org_monitor WHERE send_file_type = 4 AND pay_orgid = ? ORDER BY version", org);
            assertEquals(slots, rows.size());
            assertEquals(first, rows.get(0).get("version"));
            // Only the current version holds data; every earlier version is flagged empty.
            rows.forEach(r -> assertEquals(current.equals(r.get("version")) ? 0 : 1, r.get("is_empty_file")));
            assertEquals(0, rows.get(0).get("send_status"));
        }
        // An empty zip holds one entry, org_0_version.json, whose content is the JSON string "".
        assertEquals("{61_0_" + first + ".json=\"\"}", PackageFiles.entries(zip("61", first)).toString());
        // The JSON files written while packing must be removed from the folder after zipping.
        assertEquals(0, new File(dir).list((d, name) -> name.endsWith(".json")).length);
    }

    @Test
    void packedVersionIsNotPackedAgainAndBadLimitFails() throws Exception {
        card("C1", "61");
        assertTrue(succeeded(run("generateIssueInfoJobHandler", "00,-1")));
        int rows = jdbc.queryForObject("SELECT COUNT(*) FROM send_pay_org_monitor WHERE send_file_type = 4", Integer.class);
        // C2 arrives after the current version has already been packed.
        card("C2", "61");

        XxlJobAdminStub.Run again = run("generateIssueInfoJobHandler", "00,-1");
        assertTrue(succeeded(again));
        // The second run, in the same version, sees the existing file for org 61, logs this and
        // adds no rows.
        assertTrue(again.log.contains("已经存在文件不用生成orgId:61"));
        assertEquals(rows, jdbc.queryForObject("SELECT COUNT(*) FROM send_pay_org_monitor WHERE send_file_type = 4", Integer.class));
        // C2 stays unpacked because its version was already done.
        assertEquals(0, jdbc.queryForObject("SELECT had_create_send_file FROM card_info WHERE face_card_num = 'C2'", Integer.class));

        // A non-numeric second part fails the run.
        assertFalse(succeeded(run("generateIssueInfoJobHandler", "00,x")));
    }

    @Test
    void paramsHoldForTheirRunOnly() throws Exception {
        // The first run moves the start with its own parameter; the run without a parameter must
        // fall back to the default start.
        assertTrue(succeeded(run("generateIssueInfoJobHandler", "30,-1")));
        String first = DateUtil.format(DateUtil.addDay(new Date(), -2, (short) 3), DateUtil.FORMAT_YYYYMMDDHH) + "00";
        assertTrue(succeeded(run("generateIssueInfoJobHandler", null)));
        // The earliest version matches the -2 default computation, so the "-1" from the first run
        // did not persist.
        assertEquals(first, jdbc.queryForObject("SELECT MIN(version) FROM send_pay_org_monitor WHERE send_file_type = 4", String.class));
    }
}
