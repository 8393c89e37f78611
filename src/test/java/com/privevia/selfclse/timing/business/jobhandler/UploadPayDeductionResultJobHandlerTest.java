/*
 * Runs the deduction-result upload job against one seeded monitor row and three deductions, then
 * checks which days it records and what it sends. The monitor row marks three days ago as the last
 * sent type-3 version, so the run is expected to handle each later day up to yesterday and leave
 * today alone. Yesterday's two deductions must leave as one zip, and the JSON head inside it is
 * checked field by field. A second run, with the received zip deleted, must record no new day and
 * send nothing.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.timing.JobTestBase;
import com.privevia.selfclse.timing.business.dto.BANK_PAY_HEAD;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import com.privevia.selfclse.timing.business.utils.JsonUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

import javax.validation.Validation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UploadPayDeductionResultJobHandlerTest extends JobTestBase {
    @Value("${clse.loaclTempPath}")
    private String tempDir;
    @Value("${clse.self.orgCode}")
    private String orgCode;

    /**
     * Each test starts with empty send_cles_monitor and deduction_transaction_info tables, because
     * leftover rows would change which versions count as already sent.
     */
    @BeforeEach
    void reset() throws Exception {
        ClearingCenterSupport.reset(tempDir);
        jdbc.update("DELETE FROM send_cles_monitor");
        jdbc.update("DELETE FROM deduction_transaction_info");
    }

    /**
     * Gives the date daysAgo days back in FORMAT_YYYYMMDD. Deduction versions add a four-digit
     * suffix to it; for example, L1 gets day(1) followed by 0100.
     */
    private String day(int daysAgo) {
        return DateUtil.format(DateUtil.addDay(new Date(), -daysAgo, (short) 2), DateUtil.FORMAT_YYYYMMDD);
    }

    @Test
    void uploadsEachDayAfterTheLastOneOnce() throws Exception {
        // The expected upload name is the fixed prefix, the org code and yesterday's date, so only
        // yesterday is expected to be uploaded.
        String yesterday = day(1), zipName = "ETCTS_DR_REQ_" + orgCode + "_" + yesterday + ".zip";
        jdbc.update("INSERT INTO send_cles_monitor (orgid, version, send_file_type, is_empty_file) VALUES (?, ?, 3, 0)", orgCode, day(3));
        String insert = "INSERT INTO deduction_transaction_info (list_no, version, fee, trans_time) VALUES (?, ?, ?, '2020-11-08 10:00:00')";
        jdbc.update(insert, "L1", yesterday + "0100", 100);
        jdbc.update(insert, "L2", yesterday + "2300", 250);
        // L3 carries today's version and must stay out of the upload, which is why the head
        // expects count 2 and amount 100 + 250 = 350 rather than including 999.
        jdbc.update(insert, "L3", day(0) + "0100", 999);

        assertTrue(succeeded(run("uploadPayDeductionResultJobHandler", null)));
        // two days ago had no deductions: saved as empty, nothing uploaded
        assertEquals(Arrays.asList(day(3) + ":0", day(2) + ":1", yesterday + ":0"), jdbc.queryForList("SELECT CONCAT(version, ':',"
                + " is_empty_file) FROM send_cles_monitor WHERE send_file_type = 3 AND orgid = ? ORDER BY version", String.class, orgCode));
        Path received = ClearingCenterSupport.RECEIVED.resolve(zipName);
        assertEquals(Collections.singleton(zipName), ClearingCenterSupport.names(ClearingCenterSupport.RECEIVED));
        Map<String, String> zip = ClearingCenterSupport.unzip(received);
        String entry = zip.keySet().iterator().next();
        // The entry name must hold the org code, a positive number with no leading zero, and
        // yesterday's date.
        assertTrue(entry.matches(orgCode + "_[1-9][0-9]*_" + yesterday + "\\.json"), entry);
        BANK_PAY_HEAD head = JsonUtils.readValue(zip.get(entry), BANK_PAY_HEAD.class);
        assertEquals(orgCode, head.getOrgid());
        assertEquals(2, head.getCount());
        assertEquals(350L, head.getAmount());
        // Index 1 is L2, so records are expected in version order (0100 before 2300). The
        // transaction time must come out with a T between date and time.
        assertEquals("L2", head.getDeductionRecord().get(1).getId());
        assertEquals("2020-11-08T10:00:00", head.getDeductionRecord().get(1).getTransTime());
        // Every Bean Validation constraint declared on BANK_PAY_HEAD must pass for the head that
        // was sent.
        assertTrue(Validation.buildDefaultValidatorFactory().getValidator().validate(head).isEmpty());
        // only the zip stays in the working folder
        assertEquals(Collections.singleton(zipName), ClearingCenterSupport.names(Paths.get(tempDir)));

        // a second run the same day does not upload yesterday again
        Files.delete(received);
        // Because the zip was deleted, any new upload would show up again in RECEIVED. Three
        // monitor rows after this run mean no day was recorded twice.
        assertTrue(succeeded(run("uploadPayDeductionResultJobHandler", null)));
        assertEquals(0, ClearingCenterSupport.names(ClearingCenterSupport.RECEIVED).size());
        assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM send_cles_monitor", Integer.class));
    }
}
