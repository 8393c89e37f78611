/*
 * Tests the deduction (SUM) and pass (AD) download handlers against the clearing-center test
 * server. put and sumData write JSON files into folders named after the request under the server's
 * data folder. A handler run for a version downloads that folder, stores its rows linked to
 * per-org monitor rows, and writes one zip per pay org into dir. unzip, only, monitors, linked and
 * count read those results back. runWith swaps a handler field (confAuth, downloadUrl or
 * jsonZipDir) for a single run to force refused downloads, a bad checksum or a dotted working
 * folder.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ZipUtil;
import com.privevia.selfclse.api.sdk.bean.ORG_DEDUCTION_DETAIL;
import com.privevia.selfclse.api.sdk.bean.ORG_DEDUCTION_HEAD;
import com.privevia.selfclse.timing.JobTestBase;
import com.privevia.selfclse.timing.TestStubs;
import com.privevia.selfclse.timing.business.dto.BANK_DEDUCTION_HEAD;
import com.privevia.selfclse.timing.business.dto.ORG_CONSUMPTION_HEAD;
import com.privevia.selfclse.timing.business.utils.FileUtil;
import com.privevia.selfclse.timing.business.utils.JsonUtils;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import stubs.XxlJobAdminStub;

import javax.validation.Validation;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The deduction (SUM) and pass (AD) downloads from the clearing-center stand-in, repackaged per pay org. */
class ClearingDownloadJobsTest extends JobTestBase {
    private static final String GD = "generateDeductionTransactionJobHandler";
    /**
     * Versions are yyyyMMddHHmm; V2 is two hours after V. The catch-up tests expect a run without
     * a version to move from the stored version V to V2 and stop there, never logging
     * 202401010555.
     */
    private static final String V = "202401010155";
    private static final String V2 = "202401010355";

    @Value("${local.jsonZipDir}")
    private String dir;
    /**
     * The own org code, used in request folder names, data file names and the orgid of every data
     * file.
     */
    @Value("${clse.self.orgCode}")
    private String self;
    @Value("${clse.psbc.orgCode}")
    private String psbcOrg;
    @Autowired
    private GenerateDeductionTransactionJobHandler deduction;
    @Autowired
    private DownLoadPSBCDeductionTransactionJobHandler psbc;
    @Autowired
    private GeneratePassTransactionInfoJobHandler passJob;
    @Autowired
    private GenerateZsDeductionTransactionJobHandler zs;
    /**
     * The clearing server's data folder, as returned by TestStubs.clearingCenter.
     */
    private Path clearing;

    @BeforeEach
    void reset() throws Exception {
        // The server starts once per JVM, but its data folder and the local working folder are
        // emptied before every test.
        clearing = TestStubs.clearingCenter();
        FileUtil.deleteFile(clearing.toString());
        FileUtil.deleteFile(dir);
        new File(dir).mkdirs();
        // card_info is cleared too, so cards for org 54 exist only where a test inserts them.
        for (String table : new String[]{"send_pay_org_monitor", "deduction_transaction_info", "pass_transaction_info",
                "self_pay_org_info", "card_info"}) {
            jdbc.update("DELETE FROM " + table);
        }
        // 62 is the PSBC card code, 54 the special-account org
        jdbc.update("INSERT INTO self_pay_org_info (code) VALUES ('31'), ('49'), ('54'), ('62'), ('77')");
    }

    @Test
    void deductionsArePackagedOncePerPayOrg() throws Exception {
        // The generic deduction job packages orgs 31, 49 and 77 (77 empty). Orgs 54 and 62 are
        // left to the zs and PSBC jobs.
        sumData(V);
        assertTrue(succeeded(run(GD, V)));
        assertEquals(Arrays.asList("31:0", "49:0", "77:1"), monitors(2, V));
        assertEquals(3, linked("deduction_transaction_info"));
        // The three stored rows carry the own org, message 1001 and the request file name.
        assertEquals(3, count("SELECT COUNT(*) FROM deduction_transaction_info WHERE message_id = 1001 AND org_id = ?"
                + " AND req_file_name = ?", self, "ETCTS_SUM_REQ_" + self + "_" + V + ".json"));

        ORG_DEDUCTION_HEAD head = only(unzip("ETCTS_SUM_RES_31_" + V + ".zip"), ORG_DEDUCTION_HEAD.class);
        assertEquals(1, head.getCount());
        // T1's two records of 100 and 200 give the amount of 300.
        assertEquals(300L, head.getAmount());
        ORG_DEDUCTION_DETAIL t1 = head.getTransaction().get(0);
        assertEquals("T1", t1.getId());
        // The ISO time 2024-01-01T01:05:00 from the download comes out as "2024-01-01 01:05:00".
        assertEquals("2024-01-01 01:05:00", t1.getExtime());
        assertEquals(2, t1.getTransactionRecord().size());
        assertEquals("2024-01-01 01:10:00", t1.getTransactionRecord().get(0).getTransTime());
        // the records the job read from the download satisfy their constraints
        BANK_DEDUCTION_HEAD download = JsonUtils.readValue(unzip("ETCTS_SUM_RES_" + self + "_" + V + "_DATA.zip")
                .get("1_" + self + "_1001_" + V + ".json"), BANK_DEDUCTION_HEAD.class);
        assertTrue(Validation.buildDefaultValidatorFactory().getValidator()
                .validate(download.getTransaction().get(0).getTransactionRecord().get(0)).isEmpty());
        Map<String, String> org49 = unzip("ETCTS_SUM_RES_49_" + V + ".zip");
        // Entries sit in a folder named like the zip, e.g. ETCTS_SUM_RES_49_202401010155/49_....
        assertTrue(org49.keySet().iterator().next().startsWith("ETCTS_SUM_RES_49_" + V + "/49_"));
        // T2 came with card "0" and was matched to org 49 through its OBU; its package carries no
        // card id.
        assertNull(only(org49, ORG_DEDUCTION_HEAD.class).getTransaction().get(0).getCardId());
        // An org without data gets one entry org_0_version.json holding the JSON empty string.
        assertEquals(Collections.singletonMap("77_0_" + V + ".json", "\"\""), unzip("ETCTS_SUM_RES_77_" + V + ".zip"));
        // only the packages and the download are left
        List<String> left = Arrays.stream(new File(dir).list()).sorted().collect(Collectors.toList());
        // The unzipped download folders are removed; the download zip remains under the _DATA
        // suffix.
        assertEquals(Arrays.asList("ETCTS_SUM_RES_31_" + V + ".zip", "ETCTS_SUM_RES_" + self + "_" + V + "_DATA.zip",
                "ETCTS_SUM_RES_49_" + V + ".zip", "ETCTS_SUM_RES_77_" + V + ".zip"), left);

        // a version already packaged is not packaged again
        assertTrue(succeeded(run(GD, V)));
        // Rerunning V adds neither monitor rows nor deduction rows.
        assertEquals(Arrays.asList("31:0", "49:0", "77:1"), monitors(2, V));
        assertEquals(3, count("SELECT COUNT(*) FROM deduction_transaction_info"));
    }

    @Test
    void zsPackagesOrg54WithTheCardsSignChannel() throws Exception {
        sumData(V);
        // face_card_num is the card without its first four characters: card("54", 3) is
        // 32010000005400000003, stored as 0000005400000003.
        jdbc.update("INSERT INTO card_info (face_card_num, sign_channel) VALUES (?, 'WECHAT')", card("54", 3).substring(4));
        // T5: org 54 by its OBU, no card to look up
        put("ETCTS_SUM_RES_" + self + "_" + V, "1_" + self + "_1003_" + V + ".json", "1003",
                Collections.singletonList(tx("T5", "54", 5, true, 40)));
        // The zs job packages only org 54. T3 takes the card's sign channel WECHAT, and T5 has
        // card "0", so its channel stays null.
        assertTrue(succeeded(run("generateZsDeductionTransactionJobHandler", V)));
        assertEquals(Collections.singletonList("54:0"), monitors(2, V));
        assertEquals(2, linked("deduction_transaction_info"));
        ORG_DEDUCTION_HEAD head = only(unzip("ETCTS_SUM_RES_54_" + V + ".zip"), ORG_DEDUCTION_HEAD.class);
        Map<String, String> channels = new TreeMap<>();
        head.getTransaction().forEach(t -> channels.put(t.getId(), t.getSignChannel()));
        assertEquals("{T3=WECHAT, T5=null}", channels.toString());

        // a 54 card missing from the card table: nothing stored, no package
        put("ETCTS_SUM_RES_" + self + "_" + V2, "1_" + self + "_1009_" + V2 + ".json", "1009",
                Collections.singletonList(tx("T9", "54", 9, false, 10)));
        XxlJobAdminStub.Run missing = run("generateZsDeductionTransactionJobHandler", V2);
        assertFalse(succeeded(missing));
        assertTrue(missing.log.contains("未找到卡号"));
        assertTrue(monitors(2, V2).isEmpty());
        assertFalse(new File(dir, "ETCTS_SUM_RES_54_" + V2 + ".zip").exists());
    }

    @Test
    void psbcStoresItsRecordsAndWithoutAuthTheCatchUpStops() throws Exception {
        // The PSBC request folder uses the PSBC org code and message 1002. P1 belongs to org 62
        // with two records; P2 belongs to org 31.
        put("ETCTS_SUM_RES_" + psbcOrg + "_" + V, "1_" + psbcOrg + "_1002_" + V + ".json", "1002",
                Arrays.asList(tx("P1", "62", 1, false, 300, 400), tx("P2", "31", 2, false, 500)));
        assertTrue(succeeded(run("downLoadPSBCDeductionTransactionJobHandler", V)));
        // Only org 62 gets a monitor row, named PSBC.zip, even though P2 is an org 31 transaction.
        assertEquals(Collections.singletonList("62:0"), monitors(2, V));
        assertEquals("PSBC.zip", jdbc.queryForObject("SELECT send_file_name FROM send_pay_org_monitor", String.class));
        assertEquals(2, linked("deduction_transaction_info"));
        assertEquals(2, count("SELECT COUNT(*) FROM deduction_transaction_info WHERE org_id = ? AND req_file_name = ?",
                psbcOrg, "ETCTS_SUM_RES_" + psbcOrg + "_" + V + "_DATA.zip"));

        // With an empty confAuth and no version, the catch-up moves from V to V2, gets a 401 and
        // stops; the monitor count stays at one.
        XxlJobAdminStub.Run run = runWith(psbc, "confAuth", "", "downLoadPSBCDeductionTransactionJobHandler", null);
        assertFalse(succeeded(run));
        assertTrue(run.log.contains("currenVersion:" + V2) && run.log.contains("statusCode=401"));
        assertFalse(run.log.contains("currenVersion:202401010555"));
        assertEquals(1, count("SELECT COUNT(*) FROM send_pay_org_monitor"));
    }

    @Test
    void passTransactionsArePackagedPerPayOrg() throws Exception {
        String pv = "202401011205";
        put("ETCTS_AD_RES_" + self + "_" + pv, self + "_2001_" + pv + ".json", "2001",
                Arrays.asList(pass("A1", "31", 1, false, 100), pass("A2", "31", 2, false, 200), pass("A3", "49", 3, true, 300)));
        assertTrue(succeeded(run("generatePassTransactionInfoJobHandler", pv)));
        // Pass packages cover org 54 too (empty), unlike the generic deduction job; org 62 gets
        // none.
        assertEquals(Arrays.asList("31:0", "49:0", "54:1", "77:1"), monitors(1, pv));
        assertEquals(3, linked("pass_transaction_info"));
        ORG_CONSUMPTION_HEAD head = only(unzip("ETCTS_AD_RES_31_" + pv + ".zip"), ORG_CONSUMPTION_HEAD.class);
        assertEquals(2, head.getCount());
        assertEquals(300L, head.getAmount());
        assertEquals(card("31", 1), head.getTransaction().get(0).getEtcCardId());
        assertEquals("2024-01-01 12:01:00", head.getTransaction().get(0).getTransTime());
        assertEquals(Collections.singletonMap("77_0_" + pv + ".json", "\"\""), unzip("ETCTS_AD_RES_77_" + pv + ".zip"));

        // a refused download fails the job
        assertFalse(succeeded(runWith(passJob, "confAuth", "", "generatePassTransactionInfoJobHandler", "202401011210")));
    }

    @Test
    void aDotInTheWorkingFolderPathLeavesTheFolderAboveAlone() throws Exception {
        // dotted is <parent of dir>/v1.0/jsonZip and cutAtFirstDot is its sibling-level folder v1,
        // the path obtained by cutting dotted at its first dot. Both are recreated empty.
        File dotted = new File(new File(dir).getParentFile(), "v1.0/jsonZip");
        File cutAtFirstDot = new File(dotted.getParentFile().getParentFile(), "v1");
        FileUtil.deleteFile(dotted.getParent());
        FileUtil.deleteFile(cutAtFirstDot.getPath());
        assertTrue(dotted.mkdirs() && cutAtFirstDot.mkdirs());
        sumData(V);
        put("ETCTS_AD_RES_" + self + "_" + V, self + "_2001_" + V + ".json", "2001",
                Collections.singletonList(pass("A1", "31", 1, false, 100)));
        jdbc.update("INSERT INTO card_info (face_card_num, sign_channel) VALUES (?, 'WECHAT')", card("54", 3).substring(4));
        // Each of the three jobs runs with dotted as its working folder, and v1 must survive all
        // of them.
        assertTrue(succeeded(runWith(deduction, "jsonZipDir", dotted.getPath(), GD, V)));
        assertTrue(succeeded(runWith(zs, "jsonZipDir", dotted.getPath(), "generateZsDeductionTransactionJobHandler", V)));
        assertTrue(succeeded(runWith(passJob, "jsonZipDir", dotted.getPath(), "generatePassTransactionInfoJobHandler", V)));
        assertTrue(cutAtFirstDot.exists());
        // the unzipped downloads are gone, the packages stay
        assertEquals(0, dotted.listFiles(File::isDirectory).length);
        assertTrue(new File(dotted, "ETCTS_SUM_RES_54_" + V + ".zip").exists());
    }

    @Test
    void versionWithoutDataGivesEmptyPackages() throws Exception {
        // No folder exists for V on the server. Every org gets an empty package whose single entry
        // is org_0_V.json with messageid "0", and no rows are stored.
        assertTrue(succeeded(run(GD, V)));
        assertEquals(Arrays.asList("31:1", "49:1", "77:1"), monitors(2, V));
        assertEquals(0, count("SELECT COUNT(*) FROM deduction_transaction_info"));
        Map<String, String> org49 = unzip("ETCTS_SUM_RES_49_" + V + ".zip");
        assertEquals(Collections.singleton("ETCTS_SUM_RES_49_" + V + "/49_0_" + V + ".json"), org49.keySet());
        assertTrue(org49.values().iterator().next().contains("\"messageid\":\"0\""));
    }

    @Test
    void wrongMd5StoresNothingAndTheCatchUpStops() throws Exception {
        // The V2 data is zipped in memory and served by a local HTTP server on a free port. The
        // server sends an MD5 header that does not match the body.
        sumData(V2);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipUtil.zip(zip, StandardCharsets.UTF_8, false, null, clearing.resolve("ETCTS_SUM_RES_" + self + "_" + V2).toFile());
        byte[] body = zip.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"SUM_DATA.zip\"");
            ex.getResponseHeaders().set("binfileMd5", "0123456789abcdef0123456789abcdef");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // This type 2 monitor row makes V the last stored version, so a run without a version
        // catches up with V2.
        jdbc.update("INSERT INTO send_pay_org_monitor (version, pay_orgid, send_file_type) VALUES (?, '31', 2)", V);
        XxlJobAdminStub.Run run;
        try {
            run = runWith(deduction, "downloadUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/", GD, null);
        } finally {
            // Stopped in finally, so a failing run does not leave the port bound.
            server.stop(0);
        }
        assertFalse(succeeded(run));
        // The run fails on the stream MD5 check at V2 and goes no further. No monitor or deduction
        // rows are added.
        assertTrue(run.log.contains("currenVersion:" + V2) && run.log.contains("文件流MD5"));
        assertFalse(run.log.contains("currenVersion:202401010555"));
        assertEquals(1, count("SELECT COUNT(*) FROM send_pay_org_monitor"));
        assertEquals(0, count("SELECT COUNT(*) FROM deduction_transaction_info"));
    }

    @Test
    void moreThan1000TransactionsOfAnOrgSplitIntoSeveralFiles() throws Exception {
        List<Map<String, Object>> txs = new ArrayList<>();
        // 1001 transactions of org 31 with fee 1 each are expected to split into files of 1000 and
        // 1 transactions. The counts are sorted because the entry order of the zip is not relied
        // on.
        for (int i = 0; i < 1001; i++) {
            txs.add(tx("S" + i, "31", i, false, 1));
        }
        put("ETCTS_SUM_RES_" + self + "_" + V, "1_" + self + "_1001_" + V + ".json", "1001", txs);
        assertTrue(succeeded(run(GD, V)));
        List<Integer> counts = unzip("ETCTS_SUM_RES_31_" + V + ".zip").values().stream()
                .map(json -> JsonUtils.readValue(json, ORG_DEDUCTION_HEAD.class).getCount()).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList(1, 1000), counts);
        assertEquals(1001, linked("deduction_transaction_info"));
    }

    /** T1: org 31, two records; T2: org 49 by its OBU (card "0"); T3: org 54; T4: org 62 (PSBC); and an empty file. */
    private void sumData(String version) {
        String folder = "ETCTS_SUM_RES_" + self + "_" + version;
        put(folder, "1_" + self + "_1001_" + version + ".json", "1001", Arrays.asList(tx("T1", "31", 1, false, 100, 200),
                tx("T2", "49", 2, true, 50), tx("T3", "54", 3, false, 70), tx("T4", "62", 4, false, 80)));
        // A second data file with message 0 whose JSON is the empty string. The data check still
        // expects only the real transactions.
        JsonUtils.writeValue(clearing.resolve(folder).resolve("1_" + self + "_0_" + version + ".json").toFile(), "");
    }

    private static String card(String org, int n) {
        // The format is 3201000000 + org + n as 8 digits, e.g. card("31", 1) =
        // 32010000003100000001.
        return String.format("3201000000%s%08d", org, n);
    }

    /**
     * Builds one record per fee, each with id id-i. The transaction fee is the sum of the fees,
     * e.g. fees 100 and 200 give 300. A transaction without a card gets cardId "0", and its OBU id
     * 320100 + org + n still names the org.
     */
    private static Map<String, Object> tx(String id, String org, int n, boolean noCard, long... fees) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (int i = 0; i < fees.length; i++) {
            records.add(map("tradeType", 1, "id", id + "-" + i, "serviceType", 1, "payFee", fees[i], "fee", fees[i],
                    "discountFee", 0, "transTime", "2024-01-01T01:10:00"));
        }
        return map("id", id, "vehicleId", "A12345_0", "fee", LongStream.of(fees).sum(), "mediaType", 1,
                "cardId", noCard ? "0" : card(org, n), "obuId", String.format("320100%s%08d", org, n),
                "extime", "2024-01-01T01:05:00", "transactionRecord", records);
    }

    private static Map<String, Object> pass(String id, String org, int n, boolean noCard, long fee) {
        return map("tradeType", 1, "id", id, "payFee", fee, "fee", fee, "discountFee", 0, "mediaType", 1,
                "obuId", String.format("320100%s%08d", org, n), "cardId", noCard ? "0" : card(org, n),
                "transTime", "2024-01-01T12:01:00", "vehicleId", "A12345_0", "vehicleType", 1, "serviceType", 1, "passId", "P" + id);
    }

    /**
     * Pairs alternate key, value. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException. LinkedHashMap keeps the fields in the order given when
     * written as JSON.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Writes one file of the clearing center's answer to a request for that folder. */
    private void put(String folder, String file, String messageid, List<Map<String, Object>> transactions) {
        File out = clearing.resolve(folder).resolve(file).toFile();
        out.getParentFile().mkdirs();
        // count is the number of transactions, but amount is written as 0 whatever their fees.
        JsonUtils.writeValue(out, map("orgid", self, "messageid", messageid, "count", transactions.size(),
                "amount", 0, "transaction", transactions));
    }

    /**
     * Reads a package from the working folder into entry name to UTF-8 text, sorted by name and
     * without directory entries.
     */
    private Map<String, String> unzip(String zipName) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        try (ZipFile zip = new ZipFile(new File(dir, zipName))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), IoUtil.read(zip.getInputStream(entry), StandardCharsets.UTF_8));
                }
            }
        }
        return entries;
    }

    private static <T> T only(Map<String, String> entries, Class<T> type) {
        assertEquals(1, entries.size());
        return JsonUtils.readValue(entries.values().iterator().next(), type);
    }

    /** "org:isEmptyFile" of the monitor rows of a type and version. */
    private List<String> monitors(int type, String version) {
        // Rows come as "org:isEmptyFile", e.g. "31:0", ordered by org so whole lists can be
        // compared.
        return jdbc.queryForList("SELECT CONCAT(pay_orgid, ':', is_empty_file) FROM send_pay_org_monitor"
                + " WHERE send_file_type = ? AND version = ? ORDER BY pay_orgid", String.class, type, version);
    }

    /** Rows of the table linked to the monitor row of their own org and version. */
    private int linked(String table) {
        // Counts only rows whose monitor row also has the same org and version, so a row linked to
        // the wrong org is not counted.
        return count("SELECT COUNT(*) FROM " + table + " t JOIN send_pay_org_monitor m ON m.id = t.send_monitor_id"
                + " AND m.pay_orgid = t.pay_org_id AND m.version = t.version");
    }

    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }
}
