/*
 * Feeds the card sync job from the JSON file that the customer service started by SyncStubs reads,
 * then checks what lands in card_info. Each test writes that file with cards() before running,
 * card() builds one card, and row() and count() read the table back. The job is run by a startTime
 * and endTime window, by plate and colour, and with no parameters from the largest stored
 * cs_update_version.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.timing.JobTestBase;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SyncCsCardInfoJobHandlerTest extends JobTestBase {

    @BeforeEach
    void reset() throws Exception {
        // Services start once per JVM; both tables are cleared for each test.
        SyncStubs.start();
        jdbc.update("DELETE FROM card_info");
        jdbc.update("DELETE FROM ping_an_deposit_card");
    }

    private static String card(String face, String plate, int color, String tel, String create, String modify) {
        // idNum is ID plus the face number, and lastModifyTime is left out when modify is null.
        return "{\"orgCode\":\"4401\",\"vehiclePlate\":\"" + plate + "\",\"vehiclePlateColor\":" + color
                + ",\"vehicleClass\":1,\"faceCardNum\":\"" + face + "\",\"cardType\":22,\"idType\":0,\"idNum\":\"ID" + face
                + "\",\"userProperties\":1,\"tel\":\"" + tel + "\",\"state\":1,\"signChannel\":\"APP\",\"createTime\":\""
                + create + "\"" + (modify == null ? "" : ",\"lastModifyTime\":\"" + modify + "\"") + "}";
    }

    private static void cards(String... cards) throws Exception {
        // Overwrites the file each call, so a run sees only the cards passed last.
        Files.createDirectories(SyncStubs.CARDS.getParent());
        Files.write(SyncStubs.CARDS, ("[" + String.join(",", cards) + "]").getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> row(String face) {
        return jdbc.queryForMap("SELECT * FROM card_info WHERE face_card_num = ?", face);
    }

    private int count() {
        return jdbc.queryForObject("SELECT COUNT(*) FROM card_info", Integer.class);
    }

    @Test
    void windowsStampTheLastWindowEndAndRerunUpdates() throws Exception {
        // Both deposit cards share the first card's plate and colour; only the one with
        // bind_status 1 is expected on it.
        jdbc.update("INSERT INTO ping_an_deposit_card (deposit_card_no, vehicle_plate, vehicle_plate_color, bind_status)"
                + " VALUES ('DC-BOUND', '粤A12345', 0, 1), ('DC-UNBOUND', '粤A12345', 0, 0)");
        String pingAn = card("4401015501000001", "粤A12345", 0, "111", "2023-06-01T08:00:00", "2024-01-01T00:02:00");
        // windows end at 0005, 0010, 0015, 0020, 0025 (no card) and 0030
        cards(pingAn, card("44010100004901000002", "粤B2", 1, "222", "2024-01-01T00:12:00", null),
                card("4401014901000003", "粤C3", 0, "333", "2024-01-01T00:29:00", null),
                card("4401014901000004", "粤D4", 0, "444", "2024-01-01T00:45:00", null));

        String params = "startTime=202401010000&endTime=202401010030";
        assertTrue(succeeded(run("syncCsCardInfoJobHandler", params)));
        // The card changed at 00:45 lies past endTime and is not saved, leaving 3 rows.
        assertEquals(3, count());
        Map<String, Object> a = row("4401015501000001");
        // Cards changed at 00:02, 00:12 and 00:29 are expected to carry versions ending 0010, 0020
        // and 0030.
        assertEquals("202401010010", a.get("cs_update_version"));
        assertEquals("55", a.get("pay_org_id"));
        assertEquals("DC-BOUND", a.get("deposit_card_no"));
        assertEquals("0", a.get("vehicle_plate_color"));
        assertEquals("22", a.get("card_type"));
        assertEquals(0, ((Number) a.get("had_create_send_file")).intValue());
        // Taken from lastModifyTime, not createTime.
        assertEquals("2024-01-01 00:02:00.0", a.get("last_update_time").toString());
        Map<String, Object> b = row("44010100004901000002");
        assertEquals("202401010020", b.get("cs_update_version"));
        assertEquals("49", b.get("pay_org_id"));
        // No deposit card matches this plate, so the column stays null.
        assertNull(b.get("deposit_card_no"));
        assertEquals("202401010030", row("4401014901000003").get("cs_update_version"));

        // Only the phone number changes; the rerun updates the row in place and keeps the cards
        // missing from the new file.
        cards(pingAn.replace("\"111\"", "\"999\""));
        assertTrue(succeeded(run("syncCsCardInfoJobHandler", params)));
        assertEquals(3, count());
        assertEquals("999", row("4401015501000001").get("tel"));
    }

    @Test
    void plateModeSavesThatPlateWithoutVersionAndStartAfterEndSyncsNothing() throws Exception {
        cards(card("4401014901000005", "粤E5", 1, "555", "2024-01-01T00:05:00", null),
                card("4401014901000006", "粤E5", 2, "666", "2024-01-01T00:05:00", null));

        // A start after the end succeeds and saves nothing.
        assertTrue(succeeded(run("syncCsCardInfoJobHandler", "startTime=202401010100&endTime=202401010000")));
        assertEquals(0, count());

        // Both cards share the plate, but only the colour 1 card is saved, and plate mode stamps
        // no version.
        assertTrue(succeeded(run("syncCsCardInfoJobHandler", "vehiclePlate=粤E5&vehiclePlateColor=1")));
        assertEquals(1, count());
        assertNull(row("4401014901000005").get("cs_update_version"));
    }

    @Test
    void withoutParamsSyncsFromStoredMaxVersionToNow() throws Exception {
        Date now = new Date();
        // Offsetting both times from now by the same DateUtil unit puts the stored maximum further
        // back than the card's lastModifyTime.
        String max = DateUtil.format(DateUtil.addDay(now, -12, (short) 4), DateUtil.FORMAT_YYYYMMDDHHMM);
        jdbc.update("INSERT INTO card_info (face_card_num, cs_update_version) VALUES ('OLD', ?)", max);
        cards(card("4401014901000007", "粤F7", 0, "777", "2024-01-01T00:00:00",
                DateUtil.format(DateUtil.addDay(now, -3, (short) 4), DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS)));

        assertTrue(succeeded(run("syncCsCardInfoJobHandler", null)));
        assertTrue(((String) row("4401014901000007").get("cs_update_version")).compareTo(max) > 0);
    }
}
