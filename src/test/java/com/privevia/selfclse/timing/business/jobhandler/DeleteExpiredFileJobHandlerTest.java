/*
 * Checks that the expired-file job clears old entries from the configured jsonZipDir: a file and a
 * non-empty folder dated 366 days back are removed, and a newly written file stays.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.timing.JobTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeleteExpiredFileJobHandlerTest extends JobTestBase {
    @Value("${local.jsonZipDir}")
    private String jsonZipDir;

    @Test
    void deletesOnlyFilesOlderThanAYear() throws Exception {
        File dir = new File(jsonZipDir);
        dir.mkdirs();
        File old = new File(dir, "old_expired.zip");
        File oldFolder = new File(dir, "old_folder");
        File fresh = new File(dir, "fresh_kept.zip");
        Files.write(old.toPath(), new byte[]{1});
        // The folder gets a subfolder, so the job has to remove folders that are not empty.
        new File(oldFolder, "inner").mkdirs();
        Files.write(fresh.toPath(), new byte[]{1});
        // 366 days keeps both entries past the one-year limit even when the year spans a leap day.
        long yearAndMore = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(366);
        old.setLastModified(yearAndMore);
        // The folder is backdated only after its subfolder exists, because creating the subfolder
        // would reset the folder's modification time to now.
        oldFolder.setLastModified(yearAndMore);

        assertTrue(succeeded(run("deleteExpiredFileJobHandler", null)));
        assertFalse(old.exists());
        assertFalse(oldFolder.exists());
        assertTrue(fresh.exists());
    }
}
