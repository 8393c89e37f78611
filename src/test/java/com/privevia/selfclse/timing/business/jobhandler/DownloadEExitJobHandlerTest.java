/*
 * Tests the e-exit download job against the FTP test server. The batch helper writes a summary
 * file and a detail file for each batch into the "eexit" folder. The job should store only batches
 * whose detail count and money sum match their summary, in e_exit and e_exit_sum, and answer every
 * batch with a .done file in the "confirm" folder. Before each test the reset method empties both
 * tables and both folders and creates the temp folder, which must hold no leftover work files
 * after a run.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.timing.FtpTestServer;
import com.privevia.selfclse.timing.JobTestBase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.StringJoiner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DownloadEExitJobHandlerTest extends JobTestBase {
    /**
     * The batch number of the batch that matches its summary; it is also compared as a Long with
     * the stored batch_no.
     */
    private static final String GOOD = "20240105120000";
    @Autowired
    private DownloadEExitJobHandler handler;
    private Path in;
    private Path confirm;

    @BeforeEach
    void reset() throws Exception {
        jdbc.update("DELETE FROM e_exit");
        jdbc.update("DELETE FROM e_exit_sum");
        in = FtpTestServer.emptyFolder("eexit");
        confirm = FtpTestServer.emptyFolder("confirm");
        new File("/tmp/selfclse-test/temp").mkdirs();
    }

    /** Summary (count, sum) and detail files of a batch; each detail is cardId:etcMoney. */
    private void batch(String batch, int count, long sum, String... details) throws Exception {
        // Every file of a batch shares the prefix org 4301, date 20240105 and the batch number;
        // only the table tag differs.
        String name = in + "/4301_20240105_" + batch;
        write(name + "_TB_EExitSum.txt", "4301\t2024-01-05\t" + batch + "\t" + count + "\t" + sum);
        StringJoiner lines = new StringJoiner("\n");
        for (String detail : details) {
            // Splitting on ":" keeps a leading empty part, so ":3000" gives an empty card id and a
            // money of 3000.
            String[] d = detail.split(":");
            // "N" plus the joiner's current length gives each line a different first column, for
            // example N0 for the first line. The card id sits in the 19th column and the etcMoney
            // in the 25th.
            lines.add(String.join("\t", "N" + lines.length(), batch, "1", "1", "R1", "S1", "In", "L1",
                    "2024-01-05 08:00:00", "1", "R2", "S2", "Out", "L2", "1", "A12345", "2024-01-05 09:00:00", "20240105",
                    d[0], "22", "AR", "T1", "5000", "4000", d[1], "0", "95", "TAC", "09", "TM", "TN", "OA",
                    "0000000000551234"));
        }
        write(name + "_TB_EExit.txt", lines.toString());
    }

    private static void write(String file, String body) throws Exception {
        // Each file starts with a header line, so the data begins on the second line.
        Files.write(new File(file).toPath(), ("header\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private String answer(String batch) throws Exception {
        return new String(Files.readAllBytes(confirm.resolve("4301_20240105_" + batch + "_SettlementData.done")),
                StandardCharsets.UTF_8);
    }

    @Test
    void storesMatchingBatchAndAnswersEachBatch() throws Exception {
        // The first batch matches, with 3 details summing to 1000+2000+3000=6000. The second
        // claims 5 details but has 1. The third has 1 detail as claimed, but 100 against a stated
        // sum of 999.
        batch(GOOD, 3, 6000, "3701554912345678:1000", "3701554912345679:2000", ":3000");
        batch("20240105130000", 5, 100, "3701554912345678:100");
        batch("20240105140000", 1, 999, "3701554912345678:100");

        assertTrue(succeeded(run("downloadEExitJobHandler", null)));
        Map<String, Object> sum = jdbc.queryForMap("SELECT * FROM e_exit_sum");
        assertEquals(Long.valueOf(GOOD), sum.get("batch_no"));
        assertEquals(6000L, sum.get("e_exit_etc_money_sum"));
        // The two details with a card id are stored with pay org 49 and the one with an empty card
        // id with 55, in insertion order.
        assertEquals(Arrays.asList("49", "49", "55"),
                jdbc.queryForList("SELECT pay_org_id FROM e_exit ORDER BY id", String.class));
        // Only the matching batch reaches e_exit, and all its rows carry org 4301, date 20240105
        // and had_create_send_file 0.
        assertEquals(Collections.singletonList(GOOD + "/4301/20240105/0"), jdbc.queryForList("SELECT DISTINCT"
                + " CONCAT_WS('/', batch_no, org_id, statis_date, had_create_send_file) FROM e_exit", String.class));
        assertTrue(answer(GOOD).startsWith("{\"code\":1,\"Description\":\"处理成功\",\"HandleDate\":\""));
        assertTrue(answer("20240105130000").startsWith("{\"code\":0,\"Description\":\"文件流水条数与总数不一致\""));
        assertTrue(answer("20240105140000").startsWith("{\"code\":0,\"Description\":\"文件流水金额与总金额不一致\""));
        // The job must leave no files starting with the batch prefix in the temp folder.
        assertEquals(0, new File("/tmp/selfclse-test/temp").list((dir, name) -> name.startsWith("4301_")).length);
    }

    @Test
    void upperCaseTableTagIsImportedAndAnswered() throws Exception {
        batch(GOOD, 1, 500, "3701554912345678:500");
        // Upper-casing both table tags checks that the job finds batch files regardless of the
        // tag's case.
        for (String table : new String[]{"_TB_EExitSum", "_TB_EExit"}) {
            Files.move(in.resolve("4301_20240105_" + GOOD + table + ".txt"),
                    in.resolve("4301_20240105_" + GOOD + table.toUpperCase() + ".txt"));
        }
        assertTrue(succeeded(run("downloadEExitJobHandler", null)));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM e_exit", Integer.class));
        assertTrue(answer(GOOD).startsWith("{\"code\":1,"));
    }

    @Test
    void refusedLoginFailsTheJob() throws Exception {
        batch(GOOD, 1, 500, "3701554912345678:500");
        // Overriding the FTP password makes the login fail, and that must fail the whole run.
        assertFalse(succeeded(runWith(handler, "password", "wrong", "downloadEExitJobHandler", null)));
    }

    @Test
    void skipsBatchAlreadyImportedWithoutAnswer() throws Exception {
        batch(GOOD, 1, 500, "3701554912345678:500");
        assertTrue(succeeded(run("downloadEExitJobHandler", null)));
        // With the answer deleted, the second run must neither answer again nor re-import, because
        // the batch is already stored.
        Files.delete(confirm.resolve("4301_20240105_" + GOOD + "_SettlementData.done"));

        assertTrue(succeeded(run("downloadEExitJobHandler", null)));
        assertFalse(Files.list(confirm).findAny().isPresent());
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM e_exit", Integer.class));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM e_exit_sum", Integer.class));
    }
}
