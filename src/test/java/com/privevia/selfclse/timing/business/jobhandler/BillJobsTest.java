/*
 * Tests the pay-bill (type 12) and refund-bill (type 13) handlers by triggering them through the
 * XXL-JOB admin client. Before every test, reset empties the package folder, the type 12 and 13
 * monitor rows, the download log and both source tables. Each test then seeds reconciliation-log
 * rows and deduction or refund rows dated relative to today. It runs a handler with
 * "org&channel&day" or "org&day" params. It then checks the result through bill(), which checks
 * the monitor row and reads the zip's single JSON entry.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privevia.selfclse.timing.JobTestBase;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import stubs.XxlJobAdminStub;

import java.io.File;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The pay-bill (type 12) and refund-bill (type 13) jobs, behind the day's WeChat reconciliation log. */
class BillJobsTest extends JobTestBase {
    /**
     * Days counted back from today, so the seeded rows and the expected versions move with the
     * clock; t() treats them as yyyyMMdd strings.
     */
    private static final String D1 = PackageFiles.daysAgo(1), D2 = PackageFiles.daysAgo(2), D3 = PackageFiles.daysAgo(3);
    /**
     * The folder the handlers write their zips into; bill() reads packages from here and reset
     * empties it.
     */
    @Value("${local.jsonZipDir}")
    private String dir;

    @BeforeAll
    static void xxlConf() throws Exception {
        PackageFiles.startXxlConf();
    }

    @BeforeEach
    void reset() {
        // Only type 12 and 13 monitor rows are removed; leftover rows of these types would make a
        // later run report that the version already exists.
        PackageFiles.emptyDir(dir);
        jdbc.update("DELETE FROM send_pay_org_monitor WHERE send_file_type IN (12, 13)");
        jdbc.update("DELETE FROM self_clse_download_log");
        jdbc.update("DELETE FROM self_transaction_info");
        jdbc.update("DELETE FROM self_refund_online_info");
    }

    private void reconciled(String day, String merchant) {
        // A type 6 log row whose version is the day and whose business_key is the merchant. The
        // second test shows that a row for any other merchant does not count as reconciled.
        jdbc.update("INSERT INTO self_clse_download_log (version, type, business_key) VALUES (?, 6, ?)", day, merchant);
    }

    private void deduction(String no, String channel, String day) {
        // One deduction of fee 1500 with status 1. Its entry, exit and last-deduction times are
        // yyyyMMddHHmmss strings at 07:10:00, 08:15:00 and 09:15:00 of the given day.
        jdbc.update("INSERT INTO self_transaction_info (pay_org_id, sign_channel, vehicle_id, entime, extime, fee,"
                + " deduction_status, deduction_order_no, last_deduction_time) VALUES ('61', ?, 'A1_0', ?, ?, 1500, 1, ?, ?)",
                channel, day + "071000", day + "081500", no, day + "091500");
    }

    /** The package's single JSON array (type, org, day) after checking its monitor row. */
    private JsonNode bill(int type, String prefix, String org, String day, int empty) throws Exception {
        // Exactly one monitor row must match type, org, version = day and send_status 0, and its
        // is_empty_file must equal empty (1 for an empty package).
        assertEquals(empty, jdbc.queryForObject("SELECT is_empty_file FROM send_pay_org_monitor WHERE send_file_type = ?"
                + " AND pay_orgid = ? AND version = ? AND send_status = 0", Integer.class, type, org, day));
        // For example, prefix ETCTS_SELFPAYBILL_RES_, org 61 and day 20240105 give
        // ETCTS_SELFPAYBILL_RES_61_20240105.zip.
        Map<String, String> entries = PackageFiles.entries(dir + "/" + prefix + org + "_" + day + ".zip");
        assertEquals(1, entries.size());
        // The entry is named org_N_day.json, with N = 0 for an empty package and otherwise a
        // positive number without leading zeros, e.g. 61_2_20240105.json.
        assertTrue(entries.keySet().iterator().next().matches(org + (empty == 1 ? "_0_" : "_[1-9]\\d*_") + day + "\\.json"));
        String json = entries.values().iterator().next();
        // An empty package returns null, so callers must not read its result.
        return empty == 1 ? null : new ObjectMapper().readTree(json);
    }

    /**
     * Turns a yyyyMMdd day and a time into the ISO form the JSON carries: "20240105" and
     * "07:10:00" give "2024-01-05T07:10:00".
     */
    private static String t(String day, String hhmmss) {
        return day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6) + "T" + hhmmss;
    }

    @Test
    void payBillPacksTheDaysDeductionsOfTheChannel() throws Exception {
        // Only N1 and N2 are on channel 101 and day D1. N3 differs by channel and N4 by day, so
        // two bills are expected.
        reconciled(D1, PackageFiles.MCHID);
        deduction("N1", "101", D1);
        deduction("N2", "101", D1);
        deduction("N3", "102", D1);
        deduction("N4", "101", D2);

        assertTrue(succeeded(run("generateChargebacksTransactionJobHandler", "61&101&" + D1)));
        JsonNode bills = bill(12, "ETCTS_SELFPAYBILL_RES_", "61", D1, 0);
        assertEquals(2, bills.size());
        JsonNode first = bills.get(0);
        assertEquals("N1", first.get("deductionOrderNo").asText());
        assertEquals(1500, first.get("fee").intValue());
        assertEquals(t(D1, "07:10:00"), first.get("entime").asText());
        assertEquals(t(D1, "08:15:00"), first.get("extime").asText());
        assertEquals(t(D1, "09:15:00"), first.get("lastDeductionTime").asText());
        // without a date the next day after the org's last version, else yesterday
        assertTrue(succeeded(run("generateChargebacksTransactionJobHandler", "54&101")));
        // No type 12 row exists for org 54, so the day falls back to yesterday, D1.
        assertEquals(2, bill(12, "ETCTS_SELFPAYBILL_RES_", "54", D1, 0).size());
    }

    @Test
    void payBillNeedsReconciliationAndANewVersion() throws Exception {
        // D3 is reconciled for the configured merchant. D2 is reconciled only for another
        // merchant, so D2 counts as not reconciled.
        reconciled(D3, PackageFiles.MCHID);
        reconciled(D2, "another merchant");
        deduction("N4", "101", D2);

        // D3 has no deductions, so the package is flagged empty. File.length gives 0 both when the
        // loose JSON is missing and when it is empty.
        assertTrue(succeeded(run("generateChargebacksTransactionJobHandler", "61&101&" + D3)));
        bill(12, "ETCTS_SELFPAYBILL_RES_", "61", D3, 1);
        assertEquals(0, new File(dir, "61_0_" + D3 + ".json").length());

        // Without a date, the day after org 61's last version D3 is D2, which lacks
        // reconciliation, so the run fails and writes no zip.
        XxlJobAdminStub.Run notReconciled = run("generateChargebacksTransactionJobHandler", "61&101");
        assertFalse(succeeded(notReconciled));
        assertTrue(notReconciled.result.getMsg().contains("[" + D2 + "]微信暂未对账"));
        assertFalse(new File(dir, "ETCTS_SELFPAYBILL_RES_61_" + D2 + ".zip").exists());
        // A second run for D3 finds its monitor row and is refused with a message naming the day.
        assertTrue(run("generateChargebacksTransactionJobHandler", "61&101&" + D3).result.getMsg()
                .contains("[" + D3 + "]版本已经存在"));
        // A param with only the org part is rejected as badly formed.
        assertTrue(run("generateChargebacksTransactionJobHandler", "61").result.getMsg().contains("参数格式不正确"));
        // Only the D3 run stored a monitor row; none of the refused runs added one.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM send_pay_org_monitor WHERE send_file_type = 12", Integer.class));
    }

    @Test
    void refundBillPacksTheDaysOnlineRefunds() throws Exception {
        reconciled(D1, PackageFiles.MCHID);
        // Three online refunds on D1, two on channel 102 and one on 101, each with fee 300 and
        // refunded at 10:15:00.
        for (String channel : new String[]{"102", "102", "101"}) {
            jdbc.update("INSERT INTO self_refund_online_info (pay_org_id, sign_channel, unpay_id, entime, extime,"
                    + " refundfee, apply_status, refund_time) VALUES ('61', ?, 'U1', ?, ?, 300, 2, ?)",
                    channel, D1 + "071000", D1 + "081500", D1 + "101500");
        }

        assertTrue(succeeded(run("generateRefundTransactionJobHandler", "61&" + D1)));
        JsonNode refunds = bill(13, "ETCTS_SELFREFUNDBILL_RES_", "61", D1, 0);
        // Two of the three rows are expected, with channel 102 first.
        assertEquals(2, refunds.size());
        assertEquals("102", refunds.get(0).get("signChannel").asText());
        assertEquals(300, refunds.get(0).get("refundfee").intValue());
        assertEquals(t(D1, "07:10:00"), refunds.get(0).get("entime").asText());
        assertEquals(t(D1, "08:15:00"), refunds.get(0).get("extime").asText());
        assertEquals(t(D1, "10:15:00"), refunds.get(0).get("refundTime").asText());

        // With no date and no type 13 row for org 54, the day again falls back to yesterday, D1.
        assertTrue(succeeded(run("generateRefundTransactionJobHandler", "54")));
        assertEquals(2, bill(13, "ETCTS_SELFREFUNDBILL_RES_", "54", D1, 0).size());
        // D2 has no reconciliation row at all, so the refund job refuses it.
        XxlJobAdminStub.Run notReconciled = run("generateRefundTransactionJobHandler", "61&" + D2);
        assertTrue(notReconciled.result.getMsg().contains("[" + D2 + "]微信暂未对账"));
    }
}
