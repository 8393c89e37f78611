/*
 * Checks that the online-refund result job answers, with a failed result, each refund whose
 * sending monitor does not support online refund, and that it answers each one only once. Of the
 * four seeded refunds, U1 and U2 sit under the unsupported monitor and U3 under the supported one.
 * U4 is unsupported but already has a result, so only U1 and U2 may be answered. Each answer is
 * expected as its own zip, tied to a send_cles_monitor row whose file name carries the org code
 * and that row's version. The loop runs the job twice and expects the same state after both runs.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.timing.JobTestBase;
import com.privevia.selfclse.timing.business.dto.BANK_REFUNDONLINERESULT;
import com.privevia.selfclse.timing.business.utils.JsonUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UploadRefundOnlineResultJobHandlerTest extends JobTestBase {
    @Value("${local.jsonZipDir}")
    private String zipDir;
    @Value("${clse.self.orgCode}")
    private String orgCode;

    @BeforeEach
    void reset() throws Exception {
        ClearingCenterSupport.reset(zipDir);
        for (String table : Arrays.asList("send_pay_org_monitor", "refund_online_info", "refund_online_result_info", "send_cles_monitor")) {
            jdbc.update("DELETE FROM " + table);
        }
    }

    @Test
    void answersUnsupportedRefundsAsFailedOnce() throws Exception {
        long unsupported = 1, supported = 2;
        // Both monitor rows have send_file_type 7. In is_support_refund_online, 0 makes id 1
        // unsupported and 1 makes id 2 supported.
        jdbc.update("INSERT INTO send_pay_org_monitor (id, send_file_type, is_support_refund_online) VALUES (1, 7, 0), (2, 7, 1)");
        String insert = "INSERT INTO refund_online_info (send_monitor_id, unpay_id, fee, pay_org_id, card_id) VALUES (?, ?, ?, ?, ?)";
        jdbc.update(insert, unsupported, "U1", 100, "77", "43011611237712345678");
        // U2's unusual pay org AA is expected back unchanged in pay_orgid, just as 77 is for U1.
        jdbc.update(insert, unsupported, "U2", 200, "AA", "0");
        jdbc.update(insert, supported, "U3", 300, "31", null);
        jdbc.update(insert, unsupported, "U4", 400, "77", null);
        jdbc.update("INSERT INTO refund_online_result_info (unpay_id, status) VALUES ('U4', 1)"); // already answered

        for (int i = 0; i < 2; i++) { // the second run uploads nothing
            assertTrue(succeeded(run("uploadRefundOnlineResultJobHandler", null)));
            // Two files after each run: if the second run answered anything again, this count
            // would grow.
            assertEquals(2, ClearingCenterSupport.names(ClearingCenterSupport.RECEIVED).size());
            // A row counts only if it has status 2 and its monitor was sent (send_status 1) under
            // the name built from the org code and the monitor's own version. ORDER BY 1 sorts the
            // joined text, so U1 comes before U2.
            assertEquals(Arrays.asList("U1:77:100", "U2:AA:200"), jdbc.queryForList("SELECT CONCAT(r.unpay_id, ':', r.pay_orgid, ':', r.fee)"
                    + " FROM refund_online_result_info r JOIN send_cles_monitor m ON m.id = r.send_monitor_id WHERE r.status = 2"
                    + " AND m.send_status = 1 AND m.orgid = ? AND m.send_file_name = CONCAT('ETCTS_REFUNDONLINERESULT_REQ_', ?, '_',"
                    + " m.version, '.zip') ORDER BY 1", String.class, orgCode, orgCode));
        }
        Set<String> received = ClearingCenterSupport.names(ClearingCenterSupport.RECEIVED);
        String first = received.iterator().next();
        // The version part of the name must be exactly 17 digits.
        assertTrue(first.matches("ETCTS_REFUNDONLINERESULT_REQ_" + orgCode + "_[0-9]{17}\\.zip"), first);
        Map<String, String> zip = ClearingCenterSupport.unzip(ClearingCenterSupport.RECEIVED.resolve(first));
        // The JSON entry shares the zip's base name. Whichever zip is listed first may hold U1 or
        // U2, hence the U[12] pattern.
        BANK_REFUNDONLINERESULT result = JsonUtils.readValue(zip.get(first.replace(".zip", ".json")), BANK_REFUNDONLINERESULT.class);
        assertTrue(result.getUnpayId().matches("U[12]"));
        assertEquals(2, result.getStatus());
        assertEquals("退款失败", result.getMsg());
        assertEquals("04", result.getRefundPayWay());
        assertEquals("未知机构", result.getBankName());
        // the zips stay, the JSON files and the receipts are removed
        assertEquals(received, ClearingCenterSupport.names(Paths.get(zipDir)));
    }
}
