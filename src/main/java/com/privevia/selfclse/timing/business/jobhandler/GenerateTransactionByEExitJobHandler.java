/*
 * Builds deduction transaction zips for every pay organisation, one zip per organisation and
 * version. Versions are time points that start at FIRST_HHMM on the previous day and advance by a
 * fixed DateUtil step. execute keeps the versions that fall within the last day and reads the
 * monitor rows already saved for them. For each organisation it packs the pending rows under the
 * newest version through generateFile, then gives every other version that lacks a row an empty
 * zip through generateEmptyZipFile. groupByMonitorData keys the existing rows by organisation and
 * version, and both steps use that map to avoid a second zip for the same key. Both writers print
 * and swallow their errors, so a failure for one organisation does not stop the others.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.persistense.beans.EExit;
import com.privevia.selfclse.persistense.beans.SelfPayOrgInfo;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.service.EExitService;
import com.privevia.selfclse.persistense.service.RuleService;
import com.privevia.selfclse.persistense.service.SelfPayOrgInfoService;
import com.privevia.selfclse.persistense.service.SendPayOrgMonitorService;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import com.privevia.selfclse.timing.business.utils.FileUtil;
import com.privevia.selfclse.timing.business.utils.JsonUtils;
import com.privevia.selfclse.timing.business.utils.ZipMultiFile;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHander;
import com.xxl.job.core.log.XxlJobLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 交易记录按支付机构按版本生成zip包，已废弃
 */
@Deprecated
@JobHander(value = "generateTransactionByEExitJobHandler")
@Component
public class GenerateTransactionByEExitJobHandler extends IJobHandler {
    private static final Logger log = LoggerFactory.getLogger(GenerateTransactionByEExitJobHandler.class);
    /**
     * Transactions per JSON file; 25000 rows give three files of 10000, 10000 and 5000.
     */
    private static final int MAXJSONFILESIZE = 10000;
    /**
     * Holds the hour and minute of the first version, joined to a day string. A run given
     * params[0] overwrites it, and because this is a field of a Spring singleton bean, the new
     * value stays for later runs that pass no parameter.
     */
    private String FIRST_HHMM = "0030";

    @Value("${local.jsonZipDir}")
    private String jsonZipDir;
    @Autowired
    private EExitService eExitService;
    @Autowired
    private RuleService ruleService;
    @Autowired
    private SendPayOrgMonitorService sendPayOrgMonitorService;
    @Autowired
    private SelfPayOrgInfoService selfPayOrgInfoService;

    @Override
    public ReturnT<String> execute(String... params) throws Exception {

        XxlJobLogger.log(">>>>>>>>start");

        Date now = new Date();
        // Lower bound of the window: a version must be later than one day before now and no later
        // than now.
        Date startTime = DateUtil.addDay(now, -1, (short) 2);
        XxlJobLogger.log(">>>>>>>>params:{0},now:{1}", params, now);

        if (params != null && params.length > 0) {
            FIRST_HHMM = params[0];
        }

        List<SelfPayOrgInfo> payOrgList = selfPayOrgInfoService.getAllList();
        // 收集过去一天内、不晚于当前时间的版本时间
        List<Date> dateList = new ArrayList<>(24);
        // Candidates start on the previous day at FIRST_HHMM and advance 24 times through
        // DateUtil.addDay with amount 2 and type 3. Only those inside the window are kept, in
        // ascending order.
        Date versionDate = getPreFirstVersionDate(now);
        for (int i = 0; i < 24; i++) {
            if (versionDate.getTime() <= now.getTime() && versionDate.getTime() > startTime.getTime()) {
                dateList.add(versionDate);
            }
            versionDate = DateUtil.addDay(versionDate, 2, (short) 3);
        }

        // The newest kept version receives the real data. If no candidate falls in the window, the
        // list is empty and get(-1) throws IndexOutOfBoundsException, which ends the run.
        String currenVersion = getVersionDate(dateList.get(dateList.size() - 1));

        XxlJobLogger.log(">>>>>>>>currenVersion:{0}", currenVersion);

        // Existing rows are read once, between the version strings of startTime and now. They are
        // not refreshed while this run saves new rows.
        List<SendPayOrgMonitor> monitors = sendPayOrgMonitorService.findByVersion(getVersionDate(startTime), getVersionDate(now), SendPayOrgMonitor.SendFileTypeEnum.DEDUCTION_TRANSACTION_DOWNLOAD.getCode());
        Map<String, List<SendPayOrgMonitor>> monitorsMap = groupByMonitorData(monitors);
        for (SelfPayOrgInfo selfPayOrgInfo : payOrgList) {
            // Pending rows are looked up for each organisation up to now, independent of the
            // version window.
            List<EExit> list = eExitService.findNeedGenerateFileList(selfPayOrgInfo.getCode(), now);
            if (!list.isEmpty()) {
                generateFile(selfPayOrgInfo.getCode(), list, monitorsMap, currenVersion);
            }
            for (Date date : dateList) {
                String selVersion = getVersionDate(date);
                // A version gets an empty zip only when it has no row yet, and it is either an
                // older version or the current one with no pending rows. The current version with
                // rows is left to generateFile, because monitorsMap cannot see rows saved during
                // this run.
                if (!monitorsMap.containsKey(selfPayOrgInfo.getCode() + "_" + selVersion) && (!currenVersion.equals(selVersion) || (currenVersion.equals(selVersion) && list.isEmpty()))) {
                    generateEmptyZipFile(selfPayOrgInfo.getCode(), selVersion);
                }
            }
        }

        XxlJobLogger.log(">>>>>>>>end");
        return ReturnT.SUCCESS;
    }

    /**
     * 取前一天的第一个版本时间（前一天日期 + FIRST_HHMM）
     *
     * @param date 当前时间
     * @return 第一次时间版本号
     */
    private Date getPreFirstVersionDate(Date date) {
        //获取前一天日期
        date = DateUtil.addDay(date, -1, (short) 2);
        //获取前一天日期 yyyyMMdd格式
        String dateStr = DateUtil.format(date, DateUtil.FORMAT_YYYYMMDD);
        // Joins the day string and FIRST_HHMM and parses the result with FORMAT_YYYYMMDDHHMM,
        // which gives the previous day at FIRST_HHMM.
        return DateUtil.stringToDate(dateStr + FIRST_HHMM, DateUtil.FORMAT_YYYYMMDDHHMM);
    }

    /**
     * File names, monitor rows and map keys all take their version strings from this one format,
     * so the strings compare equal.
     */
    private String getVersionDate(Date date) {
        return DateUtil.format(date, DateUtil.FORMAT_YYYYMMDDHHMM);
    }

    /**
     * Writes the rows in slices of MAXJSONFILESIZE, each slice as one JSON object, zips them, and
     * saves the monitor row together with the rows. Errors are printed and swallowed, and no
     * monitor row is left for this key.
     */
    private void generateFile(String orgId, List<EExit> list, Map<String, List<SendPayOrgMonitor>> monitorsMap, String version) {
        // A version already packed is not packed again; the rows wait for the next version.
        if (monitorsMap.containsKey(orgId + "_" + version)) {
            return;
        }
        String zipFileName = "ETCTS_SUM_RES_" + orgId + "_" + version + ".zip";
        String zipUrl = jsonZipDir + "/" + zipFileName;
        List<String> jsonList = new ArrayList<>();
        try {
            for (int i = 0; i < list.size(); i += MAXJSONFILESIZE) {
                List<EExit> part = list.subList(i, Math.min(i + MAXJSONFILESIZE, list.size()));
                String messageId = ruleService.generateMessageId(orgId);
                // A LinkedHashMap iterates in insertion order, so each file's head keys come in
                // the order orgid, messageid, count, amount, transaction.
                Map<String, Object> head = new LinkedHashMap<>();
                head.put("orgid", orgId);
                head.put("messageid", messageId);
                head.put("count", part.size());
                // count and amount cover only this slice, so each file carries its own totals. For
                // a 25000-row list, the third file counts 5000 rows.
                head.put("amount", part.stream().mapToLong(EExit::getEtcMoney).sum());
                head.put("transaction", part);
                // Each slice gets its own message id from RuleService, and the id appears both in
                // the head and in the file name.
                String jsonFileName = "1_" + orgId + "_" + messageId + "_" + version + ".json";
                JsonUtils.writeValue(new File(jsonZipDir + "/" + jsonFileName), head);
                jsonList.add(jsonFileName);
            }
            ZipMultiFile.zipFiles(jsonList.toArray(new String[jsonList.size()]), new File(zipUrl), jsonZipDir + File.separator);

            SendPayOrgMonitor sendPayOrgMonitor = new SendPayOrgMonitor();
            sendPayOrgMonitor.setInsertTime(new Date());
            sendPayOrgMonitor.setVersion(version);
            sendPayOrgMonitor.setPayOrgid(orgId);
            sendPayOrgMonitor.setSendFileName(zipFileName);
            sendPayOrgMonitor.setSendFilePath(zipUrl);
            sendPayOrgMonitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.DEDUCTION_TRANSACTION_DOWNLOAD.getCode());
            sendPayOrgMonitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
            sendPayOrgMonitor.setIsEmptyFile(SendPayOrgMonitor.IsEmptyFileEnum.NOT.getCode());
            XxlJobLogger.log("生成zip文件所在路径：{0}", zipUrl);
            // Marks the packed rows in the same transaction.
            sendPayOrgMonitorService.saveDeductionEExitMonitor(sendPayOrgMonitor, list);
        } catch (Exception e) {
            // The error is not rethrown: the zip is deleted, no monitor row is saved, and execute
            // moves on to the next organisation.
            e.printStackTrace();
            FileUtil.deleteFile(zipUrl);
        } finally {
            for (String fileName : jsonList) {
                FileUtil.deleteFile(jsonZipDir + File.separator + fileName);
            }
        }
    }

    /**
     * Writes one placeholder JSON entry with message id 0 and saves a row marked empty, passing no
     * rows to mark. Like generateFile, it removes its files and swallows any failure.
     */
    private void generateEmptyZipFile(String orgId, String version) {
        String zipFileName = "ETCTS_SUM_RES_" + orgId + "_" + version + ".zip";
        String zipUrl = jsonZipDir + "/" + zipFileName;
        List<String> jsonList = new ArrayList<>(1);
        try {
            String jsonFileName = "1_" + orgId + "_0_" + version + ".json";
            String jsonUrl = jsonZipDir + "/" + jsonFileName;
            File jsonFile = new File(jsonUrl);
            JsonUtils.writeValue(jsonFile, "");
            jsonList.add(jsonFileName);
            File zipFile = new File(zipUrl);
            ZipMultiFile.zipFiles(jsonList.toArray(new String[jsonList.size()]), zipFile, jsonZipDir + File.separator);

            SendPayOrgMonitor sendPayOrgMonitor = new SendPayOrgMonitor();
            sendPayOrgMonitor.setInsertTime(new Date());
            sendPayOrgMonitor.setVersion(version);
            sendPayOrgMonitor.setPayOrgid(orgId);
            sendPayOrgMonitor.setSendFileName(zipFileName);
            sendPayOrgMonitor.setSendFilePath(zipUrl);
            sendPayOrgMonitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.DEDUCTION_TRANSACTION_DOWNLOAD.getCode());
            sendPayOrgMonitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
            sendPayOrgMonitor.setIsEmptyFile(SendPayOrgMonitor.IsEmptyFileEnum.YES.getCode());
            XxlJobLogger.log("生成zip空文件所在路径：{0}", zipUrl);
            sendPayOrgMonitorService.saveDeductionEExitMonitor(sendPayOrgMonitor, null);
        } catch (Exception e) {
            e.printStackTrace();
            FileUtil.deleteFile(zipUrl);
            for (String fileName : jsonList) {
                FileUtil.deleteFile(jsonZipDir + File.separator + fileName);
            }
        } finally {
            for (String fileName : jsonList) {
                FileUtil.deleteFile(jsonZipDir + File.separator + fileName);
            }
        }
    }

    /**
     * 按照支付机构ID+版本分组
     */
    private Map<String, List<SendPayOrgMonitor>> groupByMonitorData(List<SendPayOrgMonitor> list) {
        // Rows with the same organisation and version share one list; the callers only check
        // whether a key is present.
        return list.stream().collect(Collectors.groupingBy(sendPayOrgMonitor ->
                sendPayOrgMonitor.getPayOrgid() + "_" + sendPayOrgMonitor.getVersion()));
    }
}
