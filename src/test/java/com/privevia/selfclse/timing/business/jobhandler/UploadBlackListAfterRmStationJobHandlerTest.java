/*
 * Runs the blacklist upload with a cutoff time and checks what the clearing centre receives, which
 * rows are marked sent and what send_cles_monitor records. reset() seeds C1 with a creation time,
 * O2 with only an OBU id, C3 inserted after the cutoff and C4 already sent. The second test runs
 * with bankApiAuth blank and expects nothing to change.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.timing.JobTestBase;
import com.privevia.selfclse.timing.business.dto.enums.ORG_CARDOBU_BLACK;
import com.privevia.selfclse.timing.business.utils.JsonUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UploadBlackListAfterRmStationJobHandlerTest extends JobTestBase {
    @Value("${clse.loaclTempPath}")
    private String tempDir;
    @Value("${clse.self.orgCode}")
    private String orgCode;
    @Autowired
    private UploadBlackListAfterRmStationJobHandler handler;

    @BeforeEach
    void reset() throws Exception {
        ClearingCenterSupport.reset(tempDir);
        jdbc.update("DELETE FROM send_cles_monitor");
        jdbc.update("DELETE FROM card_obu_black_info");
        String insert = "INSERT INTO card_obu_black_info (card_id, obu_id, card_black_list_creation_time, card_black_list_type,"
                + " status, send_status, insert_time) VALUES (?, ?, ?, ?, 1, ?, ?)";
        jdbc.update(insert, "C1", null, "2020-11-09 09:30:00", 2, 0, "2020-11-09 10:00:00");
        jdbc.update(insert, null, "O2", null, null, 0, "2020-11-09 11:00:00");
        jdbc.update(insert, "C3", null, null, 2, 0, "2020-11-09 13:00:00"); // after the cutoff
        jdbc.update(insert, "C4", null, null, 2, 1, "2020-11-09 08:00:00"); // sent before
    }

    private List<String> unsent() {
        // Unsent ids in insert order, using the OBU id where the card id is null.
        return jdbc.queryForList("SELECT COALESCE(card_id, obu_id) FROM card_obu_black_info WHERE send_status = 0 ORDER BY id", String.class);
    }

    @Test
    void uploadsUnsentRowsUpToTheCutoffAndMarksThemSent() throws Exception {
        // The name carries the org code and the cutoff followed by three extra zeros.
        String name = "BASIC_CARDOBUBLACKLIST_REQ_" + orgCode + "_20201109120000000.json";
        assertTrue(succeeded(run("uploadBlackListAfterRmStationJobHandler", "20201109120000")));

        // C1 and O2 are sent and marked; C3, inserted at 13:00, waits for a later cutoff.
        assertEquals(Arrays.asList("C3"), unsent());
        ORG_CARDOBU_BLACK[] sent = JsonUtils.readValue(ClearingCenterSupport.read(ClearingCenterSupport.RECEIVED.resolve(name)),
                ORG_CARDOBU_BLACK[].class);
        assertEquals(2, sent.length);
        assertEquals(orgCode, sent[0].getOrgid());
        assertEquals("C1", sent[0].getCardId());
        assertEquals("2020-11-09T09:30:00", sent[0].getCardBlackListCreationTime());
        assertEquals("O2", sent[1].getObuId());
        // A null creation time goes out as an empty string.
        assertEquals("", sent[1].getCardBlackListCreationTime());
        // Holds the file name, the cutoff's day as version and the cutoff as send time, with type
        // 2 and status 1.
        assertEquals(name + ":20201109:2020-11-09 12:00:00", jdbc.queryForObject("SELECT CONCAT(send_file_name, ':', version, ':',"
                + " send_file_time) FROM send_cles_monitor WHERE send_file_type = 2 AND send_status = 1", String.class));

        // Nothing unsent is left before the cutoff, so the rerun adds no monitor row.
        assertTrue(succeeded(run("uploadBlackListAfterRmStationJobHandler", "20201109120000")));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM send_cles_monitor", Integer.class));
    }

    @Test
    void refusedUploadLeavesRowsUnsent() throws Exception {
        // the stand-in answers 401
        assertFalse(succeeded(runWith(handler, "bankApiAuth", " ", "uploadBlackListAfterRmStationJobHandler", "20201109120000")));
        // All three unsent rows stay unsent, and neither a monitor row nor a received file
        // appears.
        assertEquals(Arrays.asList("C1", "O2", "C3"), unsent());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM send_cles_monitor", Integer.class));
        assertEquals(0, ClearingCenterSupport.names(ClearingCenterSupport.RECEIVED).size());
    }
}
