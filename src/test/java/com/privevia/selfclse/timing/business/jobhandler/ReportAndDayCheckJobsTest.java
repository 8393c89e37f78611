/*
 * Seeds one fixed day of deductions, pass fees, refunds, cards and group customers, runs the
 * report and day-check jobs, and reads back their tables, files and logs. Every expected figure is
 * a sum over rows inserted in data(), so changing a fee, card, time or package there shifts the
 * assertions below. Deductions and pass fees are tied to a package version through the monitor id
 * that monitor() returns.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Day D is yesterday, P the day before. Org 06 has deduction packages P2155 .. D2355 (the 12 of D's report window and
 * the 12 of calendar day D), org 61 one package. Group customer G1 has a stored-value and an accounting card, G2 one
 * stored-value card of segment 51, G3 none. Non-group cards: 06 stored-value, 06 accounting, 61 accounting, 61
 * stored-value; one deduction has no card.
 */
class ReportAndDayCheckJobsTest extends JobTestBase {
    private static final String G1_SV = "00004301227700000001", G1_AC = "00004301237700000002", G2_SV = "00004301225100000003";
    private final String d = DateUtil.format(DateUtil.addDay(new Date(), -1, (short) 2), DateUtil.FORMAT_YYYYMMDD);
    private final String p = DateUtil.format(DateUtil.addDay(new Date(), -2, (short) 2), DateUtil.FORMAT_YYYYMMDD);

    @Value("${local.jsonZipDir}")
    private String jsonZipDir;

    @BeforeEach
    void data() {
        for (String t : new String[]{"group_customer_info", "card_info", "deduction_transaction_info", "pass_transaction_info",
                "send_pay_org_monitor", "self_pay_org_info", "refund_online_result_info", "refund_sync_info",
                "group_accounts_payable_info", "etc_center_reprot_info", "customer_etc_sale_info",
                "big_customer_detail_info", "big_customer_transaction", "etc_pay_able_report"}) {
            // Clears every table the jobs read or write, so each test starts from the same rows
            // and every COUNT(*) check is absolute.
            jdbc.update("DELETE FROM " + t);
        }
        // Org 40 gets no packages or deductions, so it shows as a zero row in the centre report
        // and gets no day-check file.
        jdbc.update("INSERT INTO self_pay_org_info (code, name) VALUES ('06', 'Bank A'), ('40', 'Bank B'), ('61', 'Bank C')");
        jdbc.update("INSERT INTO group_customer_info (customer_name, id_num, id_type) VALUES ('Cust A', 'ID001', 1),"
                + " ('Cust B', 'ID002', 1), ('Cust C', 'ID003', 1)");
        card(G1_SV, "ID001", "A11111");
        card(G1_AC, "ID001", "A22222");
        card(G2_SV, "ID002", "A33333");
        // Of the non-group cards only the 06 stored-value card gets a card_info row, under an id
        // number no group customer has.
        card("00004301220600000011", "ID009", "B11111");
        List<Long> m06 = new ArrayList<>();
        Date v = DateUtil.stringToDate(p + "2155", DateUtil.FORMAT_YYYYMMDDHHMM);
        // Steps two hours per package, so m06 index 0 is P2155, 1 is P2355 and 2 is D0155, which
        // the deductions below rely on.
        for (int i = 0; i < 14; i++, v = DateUtil.addDay(v, 2, (short) 3)) {
            m06.add(monitor(2, "06", DateUtil.format(v, DateUtil.FORMAT_YYYYMMDDHHMM)));
        }
        // Org 61 gets a single package, so it never has twelve versions for D.
        long m61 = monitor(2, "61", d + "0155");
        // A pass package at D0005 with fees 100 and 250 gives org 06's day-check pass totals of 2
        // and 350.
        long pass = monitor(1, "06", d + "0005");
        jdbc.update("INSERT INTO pass_transaction_info (send_monitor_id, fee) VALUES (?, 100), (?, 250)", pass, pass);
        // The last argument is written to province_id; only the 300 deduction's starts 44 rather
        // than 43, and it is the one counted out of province.
        tx(d + "0155", G1_SV, "77", 1000, null, "4300001");
        tx(d + "0355", G1_SV, "77", 300, null, "4400002");
        tx(d + "0555", G1_AC, "77", 500, null, "4300003");
        tx(d + "0755", G2_SV, "51", 800, null, "4300004");
        // Hang off packages D0155, D0355 and D0555 (m06 indices 2 to 4); the third has no card.
        tx(d + "0155", "00004301220600000011", "06", 2000, m06.get(2), "1");
        tx(d + "0355", "00004301230600000012", "06", 700, m06.get(3), "2");
        tx(d + "0555", null, "06", 50, m06.get(4), "3");
        tx(d + "0155", "00004301236100000013", "61", 900, m61, "4");
        tx(d + "0155", "00004301226100000014", "61", 400, m61, "5");
        // The 999 refund at 21:00 on D is left out of the centre report, while the 30 refund at
        // 21:00 on P is counted.
        refundResult(G1_SV, "77", 100, d + " 10:00:00");
        refundResult("00004301220600000011", "06", 200, d + " 10:00:00");
        refundResult("00004301236100000013", "61", 60, d + " 10:00:00");
        refundResult("00004301220600000011", "06", 999, d + " 21:00:00");
        refundSync(G1_SV, "77", 30, p + " 21:00:00");
        refundSync("00004301220600000011", "06", 150, d + " 08:00:00");
    }

    private void card(String id, String idNum, String plate) {
        jdbc.update("INSERT INTO card_info (face_card_num, id_type, id_num, vehicle_plate, vehicle_plate_color)"
                + " VALUES (?, '1', ?, ?, '0')", id.substring(4), idNum, plate);
    }

    private long monitor(int type, String org, String version) {
        jdbc.update("INSERT INTO send_pay_org_monitor (send_file_type, pay_orgid, version) VALUES (?, ?, ?)", type, org, version);
        // Takes MAX(id) as the new row's id, so ids must grow and nothing else may insert in
        // between.
        return jdbc.queryForObject("SELECT MAX(id) FROM send_pay_org_monitor", Long.class);
    }

    private void tx(String version, String card, String org, long fee, Long monitor, String transactionId) {
        jdbc.update("INSERT INTO deduction_transaction_info (version, card_id, pay_org_id, fee, send_monitor_id, province_id,"
                + " list_no) VALUES (?, ?, ?, ?, ?, ?, ?)", version, card, org, fee, monitor, transactionId, "L" + fee);
    }

    private void refundResult(String card, String org, int fee, String time) {
        jdbc.update("INSERT INTO refund_online_result_info (card_id, pay_orgid, fee, insert_time) VALUES (?, ?, ?, ?)",
                card, org, fee, DateUtil.stringToDate(time, "yyyyMMdd HH:mm:ss"));
    }

    private void refundSync(String card, String org, int fee, String time) {
        jdbc.update("INSERT INTO refund_sync_info (cardid, pay_org_id, fee, recvtime) VALUES (?, ?, ?, ?)",
                card, org, fee, DateUtil.stringToDate(time, "yyyyMMdd HH:mm:ss"));
    }

    /**
     * Appends ORDER BY id and binds d as the only parameter, so each query needs exactly one
     * placeholder; a row becomes its values joined by spaces.
     */
    private List<String> rows(String sql) {
        return jdbc.queryForList(sql + " ORDER BY id", d).stream()
                .map(r -> r.values().stream().map(String::valueOf).collect(Collectors.joining(" ")))
                .collect(Collectors.toList());
    }

    @Test
    void groupAndEtcCentrePayableReportsSplitCardTypesAndWaitForTwelveVersions() throws Exception {
        // a group card paid through org 06 counts in row 00 only
        tx(d + "0955", G1_SV, "06", 555, null, "4300006");
        // The run is given P, yet its rows are read for static date D below.
        assertTrue(succeeded(run("generateGroupDedutionJobHandler", p)));
        // Cust A: stored-value 1000 + 300 + 555 = 1855 over 3 deductions and accounting 500 over
        // 1; Cust B: 800; Cust C has no card, so zeros.
        assertEquals(List.of("Cust A ID001 1 3 1855 1 500", "Cust B ID002 1 1 800 0 0", "Cust C ID003 1 0 0 0 0"),
                rows("SELECT customer_name, id_num, id_type, deposit_card_count, deposit_card_money, debit_card_trade_count,"
                        + " debit_card_trade_money FROM group_accounts_payable_info WHERE static_date = ?"));
        // Org 06 counts only the 2000 stored-value deduction, less refunds 200 + 150 = 350, giving
        // 1650; org 61 counts 900 less 60; row 00 sums the five group deductions to 3155, less 100
        // + 30 = 130, giving 3025.
        assertEquals(List.of("06 1 2000 2 350 1650", "40 0 0 0 0 0", "61 1 900 1 60 840", "00 5 3155 2 130 3025",
                "01 0 0 0 0 0"), rows("SELECT pay_code, etc_trade_count, etc_trade_money, refund_trade_count,"
                + " refund_trade_money, pay_sum_money FROM etc_center_reprot_info WHERE static_date = ?"));
        assertEquals(8, jdbc.queryForObject("SELECT COUNT(*) FROM group_accounts_payable_info", Integer.class)
                + jdbc.queryForObject("SELECT COUNT(*) FROM etc_center_reprot_info", Integer.class));

        // Clearing the outputs first lets the zero count below show that the failing run writes
        // nothing.
        jdbc.update("DELETE FROM group_accounts_payable_info");
        jdbc.update("DELETE FROM etc_center_reprot_info");
        // Leaves 11 of the 12 packages in D's window, which the job is expected to log as
        // incomplete with only 11 versions.
        jdbc.update("DELETE FROM send_pay_org_monitor WHERE version = ?", p + "2355");
        XxlJobAdminStub.Run run = run("generateGroupDedutionJobHandler", d);
        assertTrue(run.log.contains(d + "数据不完整 ！只有11个版本"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM group_accounts_payable_info", Integer.class)
                + jdbc.queryForObject("SELECT COUNT(*) FROM etc_center_reprot_info", Integer.class));
    }

    @Test
    void bigCustomerDetailAndStatisticMarkNewAndExistingCustomers() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Two runs still giving four detail rows shows a rerun replaces the day rather than
            // appending.
            assertTrue(succeeded(run("generateBigCustomerInfoJobHandler", d)));
        }
        assertEquals(List.of(G1_SV + " 1000 77 2 A11111 0 1 ID001 Cust A", G1_SV + " 300 77 2 A11111 0 1 ID001 Cust A",
                G1_AC + " 500 77 2 A22222 0 1 ID001 Cust A", G2_SV + " 800 51 1 A33333 0 1 ID002 Cust B"),
                rows("SELECT card_id, fee, pay_org_id, custom_type, vehicle_plate, vehicle_plate_color, id_type, id_num,"
                        + " customer_name FROM big_customer_detail_info WHERE static_date = ?"));
        // Cust A: 1000 + 300 + 500 = 1800 over 3 deductions.
        assertEquals(List.of("Cust A ID001 3 1800", "Cust B ID002 1 800"), rows("SELECT customer_name, id_num, trade_count,"
                + " trade_money FROM big_customer_transaction WHERE static_date = ?"));
        assertEquals(4, jdbc.queryForObject("SELECT COUNT(*) FROM big_customer_detail_info", Integer.class));
    }

    @Test
    void customerEtcSaleSplitsInAndOutOfProvince() throws Exception {
        XxlJobAdminStub.Run run = run("generateCustomerEtcSaleJobHandler", d);
        assertTrue(succeeded(run));
        // The expected log line carries today's date, not D.
        assertTrue(run.log.contains(DateUtil.format(new Date(), DateUtil.FORMAT_YYYYMMDD) + "没有大客户ETC消费明细"));
        // Cust A: 1000 + 500 in province and the 300 out; Cust B: 800 in.
        assertEquals(List.of("Cust A 2 1500 1 300", "Cust B 1 800 0 0"), rows("SELECT customer_name, in_province_count,"
                + " in_province_money, out_province_count, out_province_money FROM customer_etc_sale_info WHERE static_date = ?"));
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM customer_etc_sale_info", Integer.class));
    }

    @Test
    void etcPayableReportOnlyForOrgsWithTwelveVersions() throws Exception {
        assertTrue(succeeded(run("GenerateEtcPayAbleReportJobHandler", "PAYCODES=06-61&STATICDATE=" + d)));
        // Only 06 has twelve packages for D; all three of its deductions count, 2000 + 700 + 50 =
        // 2750, and refunds 200 + 999 + 150 = 1349 leave 1401.
        assertEquals(List.of("06 3 2750 3 1349 1401"), rows("SELECT pay_code, etc_trade_count, etc_trade_money,"
                + " refund_trade_count, refund_trade_money, pay_sum_money FROM etc_pay_able_report WHERE static_date = ?"));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM etc_pay_able_report", Integer.class));
    }

    @Test
    void dayCheckFilesForSeveralOrgs() throws Exception {
        new File(jsonZipDir).mkdirs();
        File f06 = new File(jsonZipDir, "ETCTS_DERS_RES_06_" + d + ".json"), f61 = new File(jsonZipDir, "ETCTS_DERS_RES_61_" + d + ".json");
        // Deleting earlier output ensures the reads below see only this run's files.
        f06.delete();
        f61.delete();
        jdbc.update("INSERT INTO self_pay_org_info (code) VALUES ('6')"); // part of the code 06, not asked for
        assertTrue(succeeded(run("generateDayCheckJobHandler", "06,61&" + d)));
        JsonNode h06 = new ObjectMapper().readTree(f06), h61 = new ObjectMapper().readTree(f61);
        // Pass 2 and 350, deductions 3 and 2750, and 13 records: the D0005 pass package plus the
        // twelve 06 packages dated D, without P2155 and P2355.
        assertEquals("06 " + d + " 2 350 3 2750 13", head(h06));
        assertEquals("{\"type\":1,\"version\":\"" + d + "0005\",\"count\":2,\"amount\":350}", h06.get("sendRecord").get(0).toString());
        assertEquals("{\"type\":3,\"version\":\"" + d + "0155\",\"count\":1,\"amount\":2000}", h06.get("sendRecord").get(1).toString());
        // Org 61: no pass fees, 900 + 400 = 1300 over 2 deductions, one record for its one
        // package.
        assertEquals("61 " + d + " 0 0 2 1300 1", head(h61));
        assertFalse(new File(jsonZipDir, "ETCTS_DERS_RES_40_" + d + ".json").exists());
        // Each written file is expected as a type 3 monitor row at version D with send_status 0
        // and is_empty_file 0.
        String checks = "SELECT pay_orgid, send_file_name, send_status, is_empty_file FROM send_pay_org_monitor"
                + " WHERE send_file_type = 3 AND version = ?";
        List<String> expected = List.of("06 " + f06.getName() + " 0 0", "61 " + f61.getName() + " 0 0");
        assertEquals(expected, rows(checks));
        // A second run logs that the files were already generated and leaves the monitor rows
        // unchanged.
        assertTrue(run("generateDayCheckJobHandler", "06,61&" + d).log.contains("已经生成"));
        assertEquals(expected, rows(checks));
    }

    private static String head(JsonNode h) {
        return h.get("orgid").asText() + " " + h.get("sendDate").asText() + " " + h.get("totalCount") + " "
                + h.get("totalAmount") + " " + h.get("totalPayCount") + " " + h.get("totalPayAmount") + " " + h.get("sendRecord").size();
    }
}
