/*
 * Exercises two jobs that write tab-separated blacklist files to the FTP test folder and record
 * each upload in send_cles_monitor. Each test seeds card_obu_black_info through black(), runs the
 * jobs, and reads back the files by name, the monitor rows as version/type/status and each row's
 * send_status. reset() empties both tables and the folder, so file and monitor counts are exact.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.timing.FtpTestServer;
import com.privevia.selfclse.timing.JobTestBase;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** uploadBlackListAllJobHandler (rows of the last day) and uploadBlackListJobHandler (unsent rows per version). */
class UploadBlackListJobHandlersTest extends JobTestBase {
    /**
     * Each column name is followed by a tab, and data lines end the same way, so every line has a
     * trailing tab.
     */
    private static final String HEADER = "OrgID\tBusinessDate\tCardID\tCardType\tBlackType\tOccurTime\tExpireTime\t"
            + "ValidFlag\tRegisterOperatorID\tRegisterOperator\t";
    /**
     * File names and the full-list monitor version use today's date.
     */
    private final String today = DateUtil.format(new Date(), DateUtil.FORMAT_YYYYMMDD);
    private Path ftp;

    @BeforeEach
    void reset() throws Exception {
        jdbc.update("DELETE FROM card_obu_black_info");
        jdbc.update("DELETE FROM send_cles_monitor");
        ftp = FtpTestServer.emptyFolder("blacklist");
    }

    private void black(String cardId, String version, int sendStatus, String insertTime) {
        // insertTime is spliced into the SQL text, so callers pass a quoted literal or an
        // expression such as NOW() - INTERVAL 1 HOUR.
        jdbc.update("INSERT INTO card_obu_black_info (card_id, card_black_list_creation_time, card_black_list_type,"
                + " status, version, send_status, insert_time) VALUES (?, '2024-01-05 10:00:00', 2, 1, ?, ?, "
                + insertTime + ")", cardId, version, sendStatus);
    }

    private List<String> lines(String file) throws Exception {
        return Files.readAllLines(ftp.resolve(file), StandardCharsets.UTF_8);
    }

    private List<String> monitors() {
        return jdbc.queryForList("SELECT CONCAT(version, '/', send_file_type, '/', send_status) FROM send_cles_monitor"
                + " ORDER BY version", String.class);
    }

    @Test
    void fullListHoldsRowsOfTheLastDay() throws Exception {
        // A fixed past insert time lies outside the last day, so this row stays out of the file
        // and unsent.
        black("37014901220000000001", "V1", 0, "'2024-01-05 12:00:00'");
        black("37014901230000000002", null, 0, "NOW() - INTERVAL 1 HOUR");

        assertTrue(succeeded(run("uploadBlackListAllJobHandler", null)));
        List<String> lines = lines("4301_" + today + "__TB_CardBlackList_All.txt");
        assertEquals(HEADER, lines.get(0));
        // CardType 23 comes from the card id, OccurTime is any 19-character timestamp, the expiry
        // is fixed and ValidFlag is 1.
        assertTrue(lines.get(1).matches("4301\t2024-01-05 10:00:00\t37014901230000000002\t23\t2\t[-0-9: ]{19}"
                + "\t2099-12-31 23:59:59\t1\t\t\t"));
        assertEquals(2, lines.size());
        // One full-list upload as today, type 2, status 1; only the uploaded row turns to
        // send_status 1.
        assertEquals(Collections.singletonList(today + "/2/1"), monitors());
        assertEquals(Arrays.asList(0, 1), jdbc.queryForList("SELECT send_status FROM card_obu_black_info ORDER BY id",
                Integer.class));
    }

    @Test
    void unsentRowsGoOutAsOneFilePerVersion() throws Exception {
        // V1 has two unsent rows, V2 one, V3 only a sent row, and one unsent row has no version.
        black("37014901220000000001", "V1", 0, "NOW()");
        black("37014901230000000002", "V1", 0, "NOW()");
        black("37015501220000000003", "V2", 0, "NOW()");
        black("37015501220000000004", "V3", 1, "NOW()");
        black("37015501220000000005", null, 0, "NOW()");

        assertTrue(succeeded(run("uploadBlackListJobHandler", null)));
        assertEquals(3, lines("4301_" + today + "_V1__TB_CardBlackList.txt").size());
        assertTrue(lines("4301_" + today + "_V2__TB_CardBlackList.txt").get(1).contains("\t37015501220000000003\t22\t"));
        // Only V1 and V2 get files; V3 and the row without version produce none.
        assertEquals(2, Files.list(ftp).count());
        // Per-version uploads are recorded with type 1.
        assertEquals(Arrays.asList("V1/1/1", "V2/1/1"), monitors());
        assertEquals(Collections.singletonList("37015501220000000005"),
                jdbc.queryForList("SELECT card_id FROM card_obu_black_info WHERE send_status = 0", String.class));
    }

    @Test
    void aFileThatCannotBeBuiltFailsBothJobsAndLeavesRowsUnsent() throws Exception {
        black("370149", "V1", 0, "NOW()"); // too short for the card type field
        black("37015501220000000003", "V2", 0, "NOW()");

        assertFalse(succeeded(run("uploadBlackListAllJobHandler", null)));
        // The per-version job fails too, and V2's valid row is not sent either.
        assertFalse(succeeded(run("uploadBlackListJobHandler", null)));
        assertFalse(Files.list(ftp).findAny().isPresent());
        assertTrue(monitors().isEmpty());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM card_obu_black_info WHERE send_status = 1", Integer.class));
    }

    @Test
    void noRowsToSendUploadsNothing() throws Exception {
        // The only row is already sent and two days old, so neither job finds anything to upload.
        black("37014901220000000001", "V1", 1, "NOW() - INTERVAL 2 DAY");

        assertTrue(succeeded(run("uploadBlackListAllJobHandler", null)));
        assertTrue(succeeded(run("uploadBlackListJobHandler", null)));
        assertFalse(Files.list(ftp).findAny().isPresent());
        assertTrue(monitors().isEmpty());
    }
}
