/*
 * Scheduled job that removes entries in the configured zip directory whose last-modified time is
 * more than 365 days before now, and logs how many were removed.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.timing.business.utils.FileUtil;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHander;
import com.xxl.job.core.log.XxlJobLogger;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@JobHander(value = "deleteExpiredFileJobHandler")
@Component
public class DeleteExpiredFileJobHandler extends IJobHandler {
    private Integer EXPIRED_DAY = 365;
    @Value("${local.jsonZipDir}")
    private String jsonZipDir;

    @Override
    public ReturnT<String> execute(String... params) throws Exception {
        long expiredBefore = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(EXPIRED_DAY);
        // listFiles returns null when the path is not a readable directory; in that case nothing
        // is deleted and the job still succeeds with a count of 0.
        File[] files = new File(jsonZipDir).listFiles();
        int count = 0;
        if (files != null) {
            for (File file : files) {
                // The comparison uses the modification time of each top-level entry; listFiles
                // does not descend into subdirectories.
                if (file.lastModified() < expiredBefore) {
                    FileUtil.deleteFile(file.getPath());
                    XxlJobLogger.log("删除过期文件:{0}", file.getPath());
                    // The count rises after each deleteFile call, whether or not the deletion
                    // actually succeeded.
                    count++;
                }
            }
        }
        XxlJobLogger.log("删除过期文件共{0}个", count);
        return ReturnT.SUCCESS;
    }
}
