/*
 * Tests that the e-exit transaction packaging job puts each org's pending e_exit rows into a zip
 * for the latest version, marks them packed, and writes empty zips for each other version and org.
 * Each zip is recorded in send_pay_org_monitor.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.privevia.selfclse.timing.JobTestBase;
import com.privevia.selfclse.timing.business.utils.ZipMultiFile;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GenerateTransactionByEExitJobHandlerTest extends JobTestBase {
    @Value("${local.jsonZipDir}")
    private String jsonZipDir;

    @Test
    void packsPendingExitRowsIntoCurrentVersionAndEmptyPackagesElsewhere() throws Exception {
        jdbc.update("DELETE FROM self_pay_org_info");
        jdbc.update("DELETE FROM send_pay_org_monitor");
        jdbc.update("DELETE FROM e_exit");
        new File(jsonZipDir).mkdirs();
        jdbc.update("INSERT INTO self_pay_org_info (code) VALUES ('71'), ('72')");
        // X0 is already marked packed, so only X1 and X2, 100 + 250 = 350, are pending for org 71.
        jdbc.update("INSERT INTO e_exit (list_no, pay_org_id, etc_money, had_create_send_file, insert_time) VALUES"
                + " ('X1', '71', 100, 0, NOW() - INTERVAL 1 MINUTE), ('X2', '71', 250, 0, NOW() - INTERVAL 1 MINUTE),"
                + " ('X0', '71', 9, 1, NOW() - INTERVAL 1 MINUTE)");

        assertTrue(succeeded(run("generateTransactionByEExitJobHandler", null)));
        // 12 two-hourly versions of the last day per org: the latest of 71 holds its rows, all others are empty
        assertEquals(Arrays.asList("71/0/1", "71/1/11", "72/1/12"), jdbc.queryForList("SELECT CONCAT(pay_orgid, '/',"
                + " is_empty_file, '/', COUNT(*)) FROM send_pay_org_monitor GROUP BY pay_orgid, is_empty_file ORDER BY 1", String.class));
        Map<String, Object> full = jdbc.queryForMap("SELECT * FROM send_pay_org_monitor WHERE is_empty_file = 0");
        String version = (String) full.get("version");
        // The non-empty row must belong to the newest version.
        assertEquals(jdbc.queryForObject("SELECT MAX(version) FROM send_pay_org_monitor", String.class), version);
        assertEquals("ETCTS_SUM_RES_71_" + version + ".zip", full.get("send_file_name"));

        List<File> json = ZipMultiFile.unzip(new File((String) full.get("send_file_path")), null);
        assertEquals(1, json.size());
        // The entry name is "1", the org, a positive number and the version.
        assertTrue(json.get(0).getName().matches("1_71_[1-9][0-9]*_" + version + "\\.json"));
        Map<?, ?> head = new ObjectMapper().readValue(json.get(0), Map.class);
        // The count is 2 and the amount is 350, so X0 is left out.
        assertEquals(Arrays.asList("71", 2, 350), Arrays.asList(head.get("orgid"), head.get("count"), head.get("amount")));
        // Transactions keep insertion order, so X2 is the second entry.
        assertEquals("X2", ((Map<?, ?>) ((List<?>) head.get("transaction")).get(1)).get("listNo"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM e_exit WHERE had_create_send_file = 0", Integer.class));

        List<File> empty = ZipMultiFile.unzip(new File(jsonZipDir, "ETCTS_SUM_RES_72_" + version + ".zip"), null);
        assertEquals("1_72_0_" + version + ".json", empty.get(0).getName());
        // An empty package holds the JSON string "".
        assertEquals("\"\"", new String(Files.readAllBytes(empty.get(0).toPath())));
        // The JSON files written before zipping are removed from the folder.
        assertEquals(0, new File(jsonZipDir).list((dir, name) -> name.startsWith("1_7")).length);
    }
}
