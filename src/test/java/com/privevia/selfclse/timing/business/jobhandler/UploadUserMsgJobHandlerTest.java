/*
 * Drives the user/OBU sync job through a service that answers from JSON files written per file
 * type and version, then checks user_info and obu_info. The first test expects each record stored
 * with the version it came from, a user in a later version to replace the earlier row, and a rerun
 * to update changed data without adding rows. The second expects a version the service cannot
 * answer to fail the run and keep the stored maximum at the earlier version. The third expects 120
 * records to all be stored, and a refused token to store nothing while the run still succeeds.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.timing.JobTestBase;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import com.privevia.selfclse.timing.business.utils.FileUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UploadUserMsgJobHandlerTest extends JobTestBase {
    @Autowired
    private UploadUserMsgJobHandler handler;

    /**
     * Clears SyncStubs.SELF, where data() writes, and empties both tables, so files or rows from
     * another test cannot change what a run stores.
     */
    @BeforeEach
    void reset() throws Exception {
        SyncStubs.start();
        FileUtil.deleteFile(SyncStubs.SELF.toString());
        jdbc.update("DELETE FROM user_info");
        jdbc.update("DELETE FROM obu_info");
    }

    /** Writes the stand-in's answer for fileType (1 user, 2 OBU) and version. */
    private static void data(String fileType, String version, String... records) throws Exception {
        // Files are placed at SELF/<fileType>/<version>.json. The records are joined into one JSON
        // array, so calling this with no records writes [].
        Path file = SyncStubs.SELF.resolve(fileType).resolve(version + ".json");
        Files.createDirectories(file.getParent());
        Files.write(file, ("[" + String.join(",", records) + "]").getBytes(StandardCharsets.UTF_8));
    }

    private static String user(String id, String tel) {
        // Name and id number are both derived from id, so only tel tells two versions of the same
        // user apart.
        return "{\"userId\":\"" + id + "\",\"userName\":\"N" + id + "\",\"idType\":\"0\",\"idNum\":\"I" + id + "\",\"tel\":\"" + tel + "\"}";
    }

    private static String obu(String serial) {
        return "{\"serialNumber\":\"" + serial + "\",\"vehiclePlate\":\"粤A1\",\"vehiclePlateColor\":\"0\",\"obuType\":\"1\"}";
    }

    /**
     * queryForObject needs exactly one matching row, so a missing or duplicated key fails the test
     * instead of returning null.
     */
    private String version(String table, String key, String value) {
        return jdbc.queryForObject("SELECT version FROM " + table + " WHERE " + key + " = ?", String.class, value);
    }

    private int count(String table) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM " + table, Integer.class);
    }

    @Test
    void fetchesUsersThenObusPerVersionPastAWrongTokenAndRerunUpdates() throws Exception {
        Date v0Date = DateUtil.addDay(new Date(), -20, (short) 4);
        // Versions are minute-precision strings, the same form as the file names that data()
        // writes.
        String v0 = DateUtil.format(v0Date, DateUtil.FORMAT_YYYYMMDDHHMM);
        String v1 = DateUtil.format(DateUtil.addDay(v0Date, 15, (short) 4), DateUtil.FORMAT_YYYYMMDDHHMM);
        data("1", v0, user("U1", "100"), user("U2", "200"));
        data("1", v1, user("U1", "101"), user("U3", "300"));
        data("2", v0, obu("O1"));
        data("2", v1, obu("O2"));

        // clse.slef.sysCode.token is S2:BAD,S1:T1: the refused pair comes first
        assertTrue(succeeded(run("uploadUserMsgJobHandler", v0)));
        // Starting from v0, U1 appears in both versions and must end with v1's tel 101 and version
        // v1. U2 appears only in v0 and keeps v0. That gives 3 users and one OBU per version.
        assertEquals(3, count("user_info"));
        assertEquals(v1, version("user_info", "user_id", "U1"));
        assertEquals("101", jdbc.queryForObject("SELECT tel FROM user_info WHERE user_id = 'U1'", String.class));
        assertEquals(v0, version("user_info", "user_id", "U2"));
        assertEquals(v1, version("user_info", "user_id", "U3"));
        assertEquals(v0, version("obu_info", "serial_number", "O1"));
        assertEquals(v1, version("obu_info", "serial_number", "O2"));

        // v1 is rewritten with only U1, then the job reruns without a start version. It must
        // update U1's tel to 102 and keep U2, U3 and both OBUs, so the counts stay at 3 and 2.
        data("1", v1, user("U1", "102"));
        assertTrue(succeeded(run("uploadUserMsgJobHandler", null)));
        assertEquals(3, count("user_info"));
        assertEquals(2, count("obu_info"));
        assertEquals("102", jdbc.queryForObject("SELECT tel FROM user_info WHERE user_id = 'U1'", String.class));
    }

    @Test
    void aVersionTheServiceCannotAnswerFailsTheRunAndStaysNext() throws Exception {
        // Three user versions are written: the first is valid, the second is broken JSON, and the
        // third holds U3.
        Date v0Date = DateUtil.addDay(new Date(), -35, (short) 4);
        String v0 = DateUtil.format(v0Date, DateUtil.FORMAT_YYYYMMDDHHMM);
        data("1", v0, user("U1", "100"));
        data("1", DateUtil.format(DateUtil.addDay(v0Date, 15, (short) 4), DateUtil.FORMAT_YYYYMMDDHHMM), "{"); // answered with 500
        data("1", DateUtil.format(DateUtil.addDay(v0Date, 30, (short) 4), DateUtil.FORMAT_YYYYMMDDHHMM), user("U3", "300"));

        // The run must fail, and MAX(version) stays v0, so U3 was not stored from the version that
        // follows the failing one.
        assertFalse(succeeded(run("uploadUserMsgJobHandler", v0)));
        assertEquals(v0, jdbc.queryForObject("SELECT MAX(version) FROM user_info", String.class));
    }

    @Test
    void moreThanFiftyRecordsGoInBatchesAndAWrongTokenGetsNothing() throws Exception {
        List<String> users = new ArrayList<>();
        // 120 users are written, and all of them must be stored under the single version
        // 202401050000.
        for (int i = 0; i < 120; i++) {
            users.add(user("B" + i, "1"));
        }
        data("1", "202401050000", users.toArray(new String[0]));

        assertTrue(succeeded(run("uploadUserMsgJobHandler", "20240105")));
        assertEquals(120, jdbc.queryForObject("SELECT COUNT(*) FROM user_info WHERE version = '202401050000'", Integer.class));

        jdbc.update("DELETE FROM user_info");
        // The sysCodetoken argument is given as S1:BAD, a pair the service refuses. The run must
        // still succeed, but no user is stored.
        assertTrue(succeeded(runWith(handler, "sysCodetoken", "S1:BAD", "uploadUserMsgJobHandler", "20240105")));
        assertEquals(0, count("user_info"));
    }
}
