/*
 * Produces the daily deduction-result package for one payment organisation: a single
 * `payOrgId&signChannel[&yyyyMMdd]` parameter yields a version date, and the run aborts unless a
 * download-log record exists for that date. It loads the sign channel's transactions for that day
 * within a partition window, writes them as JSON files of at most 1000 records, and zips them into
 * `jsonZipDir`. It then stores a NOT_SEND monitor row whose version is read back on later runs to
 * choose the next date. A day with no transactions still yields a zip, holding one empty JSON file
 * and flagged as empty.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.date.StopWatch;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;

import com.privevia.selfclse.persistense.beans.SelfClseDownloadLog;
import com.privevia.selfclse.persistense.beans.SelfTransactionInfo;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.service.RuleService;
import com.privevia.selfclse.persistense.service.SelfClseDownloadLogService;
import com.privevia.selfclse.persistense.service.SelfTransactionInfoService;
import com.privevia.selfclse.persistense.service.SendPayOrgMonitorService;
import com.privevia.selfclse.timing.business.dto.ETCTS_SELFPAYBILL_RES;
import com.privevia.selfclse.timing.business.utils.JsonUtils;
import com.xxl.conf.core.XxlConfClient;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHander;
import com.xxl.job.core.log.XxlJobLogger;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

@JobHander("generateChargebacksTransactionJobHandler")
@Component
public class GenerateChargebacksTransactionJobHandler extends IJobHandler {
    private static final Logger log = LoggerFactory
            .getLogger(GenerateChargebacksTransactionJobHandler.class);

    @Autowired
    private SelfClseDownloadLogService selfClseDownloadLogService;
    @Autowired
    private SendPayOrgMonitorService sendPayOrgMonitorService;
    @Autowired
    private SelfTransactionInfoService selfTransactionInfoService;

    @Autowired
    private RuleService ruleService;

    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Directory that receives both the per-chunk JSON files and the zip built from them; every
     * path is this value plus the file separator plus a generated name.
     */
    @Value("${local.jsonZipDir}")
    private String jsonZipDir;
    /**
     * 属性复制忽略 {@code serialVersionUID} 字段
     */
    private final static CopyOptions OPTIONS = CopyOptions.create().ignoreCase().setIgnoreProperties("serialVersionUID");
    /**
     * Pattern used in `mapper` to turn the exit, entry and last-deduction times into strings; the
     * literal T keeps the date and time parts joined.
     */
    private final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    @Override
    public ReturnT<String> execute(String... strings) throws Exception {
        XxlJobLogger.log("开始执行生成扣款结果文件任务...");
        StopWatch stopWatch = new StopWatch("生成扣款结果文件");
        // `arr[0]` is the organisation id and `arr[1]` the sign channel; `arr[2]`, when present,
        // is an explicit version date read by `determineCurrentDate`.
        String[] arr = validateAndExtractParameters(strings);
        String payOrgId = arr[0];
        String signChannel = arr[1];

        stopWatch.start("计算版本号");
        String currentDate = determineCurrentDate(arr);
        stopWatch.stop();

        stopWatch.start("验证是否对账");
        // Runs after the date is chosen because the check is keyed by that version; a missing log
        // record throws here, before any query or file is produced.
        verify(currentDate);
        stopWatch.stop();

        // The version date plus 000000 and 235959 gives the whole calendar day as the transaction
        // time window.
        Date startTime = DateUtil.parse(currentDate + "000000", "yyyyMMddHHmmss").toJdkDate();
        Date endTime = DateUtil.parse(currentDate + "235959", "yyyyMMddHHmmss").toJdkDate();

        // With argument 0 the window runs from six months before today to the end of yesterday;
        // the query receives it as a separate pair of bounds.
        Date[] partitionDates = calculationPartitionDate(0);
        XxlJobLogger.log("查询扣款交易，开始时间：" + startTime + "，结束时间：" + endTime + "，支付机构ID：" + payOrgId + "，签名渠道：" + signChannel + "，分区日期：" + partitionDates[0] + "至" + partitionDates[1]);

        stopWatch.start("查询扣款交易");
        List<SelfTransactionInfo> selfTransactionInfos = selfTransactionInfoService.selectBySignChannelAndBetweenTime(signChannel, startTime, endTime, partitionDates[0], partitionDates[1]);
        XxlJobLogger.log("查询到" + selfTransactionInfos.size() + "条扣款交易");
        stopWatch.stop();

        stopWatch.start("生成文件");
        generateFilesAndZip(selfTransactionInfos, payOrgId, currentDate);
        stopWatch.stop();

        XxlJobLogger.log(stopWatch.prettyPrint());
        return ReturnT.SUCCESS;
    }

    private void verify(String currentDate) {
        // The lookup key comes from XXL-CONF at call time, and the log record must match the
        // version, type code 6 and this key.
        String businessKey = XxlConfClient.get("hljapp.zswx.mchid");
        SelfClseDownloadLog selfClseDownloadLog = selfClseDownloadLogService.findByVersion(currentDate, 6, businessKey);
        Assert.notNull(selfClseDownloadLog, "[{}]微信暂未对账", currentDate);
    }

    private String[] validateAndExtractParameters(String... strings) {
        // Hutool's check rejects a null element; the first element is then split on '&', so
        // "org&chan" gives two parts and "org&chan&yyyyMMdd" gives three.
        Assert.noNullElements(strings, "参数不能为空");
        String param = strings[0];
        String[] arr = StrUtil.splitToArray(param, '&');
        Assert.state(arr.length >= 2, "参数格式不正确");
        return arr;
    }

    private String determineCurrentDate(String[] arr) {
        String payOrgId = arr[0];
        LocalDate now = LocalDate.now(ZoneId.systemDefault());
        LocalDate yesterday = now.plusDays(-1);
        String currentDate = yesterday.toString().replace("-", "");

        // Exactly three parts means an explicit version, which is refused if a monitor row already
        // exists for it. Two parts, or more than three, take the else branch.
        if (arr.length == 3) {
            currentDate = arr[2];
            List<SendPayOrgMonitor> monitors = sendPayOrgMonitorService.findByCondition(payOrgId, currentDate, SendPayOrgMonitor.SendFileTypeEnum.ETCTS_SELFPAYBILL_DOWNLOAD.getCode());
            Assert.state(CollUtil.isEmpty(monitors), "[{}]版本已经存在", currentDate);
        } else {
            // Without an explicit version the date continues from the organisation's highest
            // stored version plus one day, so a month's last day rolls to the next month's first.
            // With no stored version, yesterday's date from above is kept.
            String maxVersion = sendPayOrgMonitorService.findOrgMaxVersion(SendPayOrgMonitor.SendFileTypeEnum.ETCTS_SELFPAYBILL_DOWNLOAD.getCode(), payOrgId);
            if (StrUtil.isNotBlank(maxVersion)) {
                DateTime dateTime = DateUtil.parse(maxVersion, "yyyyMMdd").offsetNew(DateField.DAY_OF_YEAR, 1);
                currentDate = dateTime.toString("yyyyMMdd");
            }
        }
        return currentDate;
    }

    private Date[] calculationPartitionDate(long partitionRange) {
        Date[] dates = new Date[2];
        LocalDate yesToday = LocalDate.now(ZoneId.systemDefault()).plusDays(-1);
        // Only a negative range is used as given; zero or a positive value is replaced by six
        // months back.
        partitionRange = partitionRange < 0 ? partitionRange : -6;
        LocalDate oldLocalDate = LocalDate.now(ZoneId.systemDefault()).plusMonths(partitionRange);
        dates[0] = DateUtil.parse(oldLocalDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss").toJdkDate();
        dates[1] = DateUtil.parse(yesToday + " 23:59:59", "yyyy-MM-dd HH:mm:ss").toJdkDate();
        return dates;
    }

    private void generateFilesAndZip(List<SelfTransactionInfo> selfTransactionInfos, String payOrgId, String currentDate) throws Exception {
        // Chunk files are named org_messageId_version.json; the empty-package case passes "0" as
        // the message id.
        Function<String, String> fileNameFunction = messageId -> StrUtil.format("{}_{}_{}.json", payOrgId, messageId, currentDate);
        Integer isEmptyFile = SendPayOrgMonitor.IsEmptyFileEnum.NOT.getCode();
        String zipFileName = "ETCTS_SELFPAYBILL_RES_" + payOrgId + "_" + currentDate + ".zip";
        String zipUrl = jsonZipDir + File.separator + zipFileName;
        XxlJobLogger.log("开始生成文件");
        // An empty or null result skips chunking and still produces a zip and a monitor row, so
        // the version advances on the next run.
        if (CollUtil.isEmpty(selfTransactionInfos)) {
            generateEmptyFile(payOrgId, currentDate, zipFileName, zipUrl, fileNameFunction);
            return;
        }

        // Chunks of 1000: for example, 2500 transactions give three files of 1000, 1000 and 500
        // records, each with its own message id from `ruleService`.
        List<List<SelfTransactionInfo>> arrList = CollUtil.split(selfTransactionInfos, 1000);

        ArrayList<File> files = new ArrayList<>();
        for (List<SelfTransactionInfo> transactionInfos : arrList) {
            String messageId = ruleService.generateMessageId(payOrgId);
            String filename = fileNameFunction.apply(messageId);
            String jsonUrl = jsonZipDir + File.separator + filename;
            File file = generateJsonFile(jsonUrl, transactionInfos);
            files.add(file);
            XxlJobLogger.log("[{0}]版本有数据，生成文件[{1}]", currentDate, zipFileName);
        }
        // `false` leaves the source directory out of the archive, so the zip holds only the bare
        // JSON file names; the monitor row is written only after the zip succeeds.
        ZipUtil.zip(FileUtil.newFile(zipUrl), false, files.toArray(new File[0]));
        saveOrgMonitor(payOrgId, currentDate, zipUrl, isEmptyFile, zipFileName);
    }

    private void generateEmptyFile(String payOrgId, String currentDate, String zipFileName, String zipUrl, Function<String, String> fileNameFunction) {
        String emptyFilename = fileNameFunction.apply("0");
        String jsonUrl = jsonZipDir + File.separator + emptyFilename;
        // `touch` creates a zero-length file so the archive still contains one entry.
        FileUtil.touch(jsonUrl);
        ZipUtil.zip(jsonUrl, zipUrl);
        saveOrgMonitor(payOrgId, currentDate, zipUrl, SendPayOrgMonitor.IsEmptyFileEnum.YES.getCode(), zipFileName);
        XxlJobLogger.log("[{0}]版本未有数据，生成空包[{1}]", currentDate, zipFileName);
    }

    private File generateJsonFile(String jsonUrl, List<SelfTransactionInfo> transactionInfos) {
        File file = FileUtil.newFile(jsonUrl);
        try {
            JsonUtils.writeValue(file, mapper(transactionInfos));
            return file;
        } catch (Exception e) {
            XxlJobLogger.log("生成文件[{0}]失败", file.getName());
            throw new RuntimeException(e);
        }
    }

    private List<ETCTS_SELFPAYBILL_RES> mapper(List<SelfTransactionInfo> transactionInfos) {
        return transactionInfos.stream().map(selfTransactionInfo -> {
            ETCTS_SELFPAYBILL_RES response = new ETCTS_SELFPAYBILL_RES();
            // Copying ignores case and skips `serialVersionUID`; the three time fields are then
            // overwritten with formatted strings.
            BeanUtil.copyProperties(selfTransactionInfo, response, OPTIONS);
            // A null time leaves the response field as the copy left it, because the Optional
            // chain stops at the null.
            Optional.of(selfTransactionInfo).map(SelfTransactionInfo::getExtime).map(t -> DateUtil.format(t, DATE_FORMAT)).ifPresent(response::setExtime);
            Optional.of(selfTransactionInfo).map(SelfTransactionInfo::getEntime).map(t -> DateUtil.format(t, DATE_FORMAT)).ifPresent(response::setEntime);
            Optional.of(selfTransactionInfo).map(SelfTransactionInfo::getLastDeductionTime).map(t -> DateUtil.format(t, DATE_FORMAT)).ifPresent(response::setLastDeductionTime);
            return response;
        }).collect(Collectors.toList());
    }

    private void saveOrgMonitor(String payOrgId, String version, String zipUrl, Integer isEmptyFile, String zipFileName) {
        XxlJobLogger.log("保存监控信息");
        SendPayOrgMonitor monitor = new SendPayOrgMonitor();
        monitor.setInsertTime(Calendar.getInstance().getTime());
        // The version stored here is what `findOrgMaxVersion` and `findByCondition` read on later
        // runs to pick the next date or reject a duplicate.
        monitor.setVersion(version);
        monitor.setPayOrgid(payOrgId);
        monitor.setSendFileName(zipFileName);
        monitor.setSendFilePath(zipUrl);
        monitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.ETCTS_SELFPAYBILL_DOWNLOAD.getCode());
        monitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
        monitor.setIsEmptyFile(isEmptyFile);
        // The insert runs inside the injected transaction template, separately from the file work
        // done before it.
        transactionTemplate.execute(t -> sendPayOrgMonitorService.save(monitor));
        XxlJobLogger.log("保存监控信息成功");
    }
}
