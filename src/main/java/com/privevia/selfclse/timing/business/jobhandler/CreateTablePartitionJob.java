/*
 * Scheduled job that adds a new monthly partition for each table that the partition service
 * reports as needing one. For each partition it picks a target month, either from the first job
 * parameter or from the partition's last range date, and skips the partition if that month is too
 * far ahead. Otherwise it asks the service to add the file group, then stores the month as the new
 * last range date. Any exception stops the whole run, and partitions already handled in that run
 * keep their changes.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.persistense.beans.TablePartition;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import com.privevia.selfclse.persistense.service.TablePartitionService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHander;
import com.xxl.job.core.log.XxlJobLogger;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@JobHander(value = "createTablePartitionJob")
@Component
public class CreateTablePartitionJob extends IJobHandler {
    private static final Logger log = LoggerFactory.getLogger(CreateTablePartitionJob.class);

    @Autowired
    private TablePartitionService tablePartitionService;

    @Override
    public ReturnT<String> execute(String... param) throws Exception {

        XxlJobLogger.log(">>>>>>>>start,任务参数格式202205(yyyyMM),可以为空，为空表示默认提前创建下个月分表");
        try {
            Date now = new Date();
            XxlJobLogger.log(">>>>>>>>params:{0},now:{1}", param, now);
            List<TablePartition> list = tablePartitionService.findNeedCreatePartitionList();
            // The same parameter month is applied to every partition in the list, so a parameter
            // such as 202205 targets May 2022 for all of them.
            for (TablePartition partition : list) {
                String month = "";
                if (param != null && param.length > 0) {
                    month = param[0];
                }
                // Without a usable parameter, the month comes from DateUtil.addDay applied to the
                // stored last range date. If no date is stored, it is applied to the current time
                // instead.
                if (StringUtils.isBlank(month)) {
                    if (StringUtils.isBlank(partition.getLastRangeDate())) {
                        month = DateUtil.format(DateUtil.addDay(now, 1, (short) 1), DateUtil.FORMAT_YYYYMM);
                    } else {
                        month = DateUtil.format(DateUtil.addDay(DateUtil.parseDateFormat(partition.getLastRangeDate(), DateUtil.FORMAT_YYYYMM), 1, (short) 1), DateUtil.FORMAT_YYYYMM);
                    }
                }
                // The month is appended to the stored base name, so the new file name carries the
                // yyyyMM suffix.
                partition.setFileName(partition.getFileName() + month);

                // The in-memory last range date takes the full timestamp format built from the
                // parsed month, while the database update below receives only the yyyyMM string.
                Date addMonth = DateUtil.parseDateFormat(month, DateUtil.FORMAT_YYYYMM);
                String addRangeDate = DateUtil.format(addMonth, DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS);
                partition.setLastRangeDate(addRangeDate);

                // A target month later than the reference date, which is now shifted by the same
                // addDay call, is treated as already created and is left untouched.
                if (addMonth.compareTo(DateUtil.addDay(now, 1, (short) 1)) > 0) {
                    XxlJobLogger.log("分区已最新,{0}", partition);
                    continue;
                }
                tablePartitionService.procFileGroupAdd(partition);
                tablePartitionService.updateLastRangeDate(partition.getId(),month);
                XxlJobLogger.log("增加分区成功,{0}", partition);
            }
        } catch (Exception e) {
            log.error("异常>>>{}", e);
            XxlJobLogger.log("任务异常，请检查日志排查情况，错误信息:" + e.getMessage());
            return ReturnT.FAIL;
        }
        XxlJobLogger.log(">>>>>>>>end");
        return ReturnT.SUCCESS;
    }
}
