/*
 * Builds one zip per day of signing records for one pay organisation, and records each zip in the
 * send monitor table as not yet sent. execute works out a day range. The range runs from the day
 * after the organisation's highest recorded version up to an end day. For each day that has no
 * monitor row, it loads the records updated that day and passes them to generateFile, or to
 * generateEmptyZipFile when there are none. Both writers put JSON files in jsonZipDir, zip them
 * there, save the monitor row and then delete the JSON files, so only the zip stays on disk. Days
 * are handled in ascending order and each writer rethrows its errors, so a failure on one day ends
 * the run before any later day is built.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.persistense.beans.SelfWxSignInfo;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.service.RuleService;
import com.privevia.selfclse.persistense.service.SelfWxSignInfoService;
import com.privevia.selfclse.persistense.service.SendPayOrgMonitorService;
import com.privevia.selfclse.timing.business.dto.ETCTS_SELFWXSIGN_RES;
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
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 自主缴费签约信息按支付机构按天生成一个zip包，一个zip包里面有多个json文件，多个json文件每个含1000条数据
 */
@JobHander(value = "generateSelfSignInfoJobHandler")
@Component
public class GenerateSelfSignInfoJobHandler extends IJobHandler {
    private static final Logger log = LoggerFactory.getLogger(GenerateSelfSignInfoJobHandler.class);
    /**
     * Records per JSON file inside one zip; 2500 records give three files of 1000, 1000 and 500.
     */
    private static final int MAXJSONFILESIZE = 1000;

    /**
     * Holds both the temporary JSON files and the finished zips; the same directory plus a
     * separator is the base path handed to ZipMultiFile for the entry names.
     */
    @Value("${local.jsonZipDir}")
    private String jsonZipDir;
    @Autowired
    private SelfWxSignInfoService selfWxSignInfoService;
    @Autowired
    private SendPayOrgMonitorService sendPayOrgMonitorService;
    @Autowired
    private RuleService ruleService;

    /**
     * @param params payOrgId,版本号(yyyyMMdd格式)(不传为前一天),可以不传第二个参数
     */
    @Override
    public ReturnT<String> execute(String... params) throws Exception {
        XxlJobLogger.log(">>>>>>>>start");

        // payOrgId is the only required argument; without it the job fails before any database
        // call.
        if (params == null || params.length == 0) {
            XxlJobLogger.log(">>>>>>>>error:payOrgId必填");
            return new ReturnT(ReturnT.FAIL_CODE, "error:payOrgId必填");
        }
        Date nowDate = new Date();
        // The default end day is the day before now, as a version string in FORMAT_YYYYMMDD.
        String endVersion = DateUtil.format(DateUtil.addDay(nowDate, -1, (short) 2), DateUtil.FORMAT_YYYYMMDD);
        String payOrgId = params[0];
        XxlJobLogger.log(">>>>>>>>params:{0},now:{1}", params, nowDate);
        if (params != null && params.length > 1) {
            // A requested end day is accepted only if it is not after yesterday. Date.compareTo
            // returns -1 when yesterday is earlier than params[1], so today or any later day
            // fails, while yesterday or any earlier day replaces the default.
            if (DateUtil.stringToDate(endVersion, DateUtil.FORMAT_YYYYMMDD).compareTo(DateUtil.stringToDate(params[1], DateUtil.FORMAT_YYYYMMDD)) == -1) {
                XxlJobLogger.log(">>>>>>>>error:endVersion:{0}必须小于当天", endVersion);
                return new ReturnT(ReturnT.FAIL_CODE, "error:endVersion:" + endVersion + "必须小于当天");
            }
            endVersion = params[1];
        }


        // The highest version already recorded for this organisation and file type decides where
        // the work resumes.
        String maxVersion = sendPayOrgMonitorService.findOrgMaxVersion(SendPayOrgMonitor.SendFileTypeEnum.SELF_SIGN_INFO_DOWNLOAD.getCode(), payOrgId);
        String currentVersion;
        Date currentStartDate;
        Date currentEndDate;
        Date startDate;
        Date endDate = DateUtil.stringToDate(endVersion, DateUtil.FORMAT_YYYYMMDD);
        // With a recorded maximum the range starts on the following day; with none, only the end
        // day is built and no earlier day is back-filled.
        if (StringUtils.isNotBlank(maxVersion)) {
            startDate = DateUtil.addDay(DateUtil.stringToDate(maxVersion, DateUtil.FORMAT_YYYYMMDD), 1, (short) 2);
        } else {
            startDate = endDate;
        }
        // This happens when the end day is on or before the last recorded version, for example
        // when yesterday is already recorded. The start is then today, past the end, and the run
        // returns FAIL instead of doing nothing.
        if (startDate.compareTo(endDate) == 1) {
            XxlJobLogger.log(">>>>>>>>error:endVersion:{0}必须大于startVersion:{1}", endDate, startDate);
            return new ReturnT(ReturnT.FAIL_CODE, "error:endVersion:" + endDate + "必须大于startVersion:" + startDate);
        }

        // Includes the end day, because compareTo < 1 also admits equality.
        while (startDate.compareTo(endDate) < 1) {
            currentVersion = DateUtil.format(startDate, DateUtil.FORMAT_YYYYMMDD);
            List<SendPayOrgMonitor> monitors = sendPayOrgMonitorService.findByCondition(payOrgId, currentVersion, SendPayOrgMonitor.SendFileTypeEnum.SELF_SIGN_INFO_DOWNLOAD.getCode());
            // A day that already has a monitor row is skipped, so running the same range again
            // never makes a second zip for that day.
            if (monitors != null && monitors.size() != 0) {
                XxlJobLogger.log(">>>>>>>>error:currentVersion:{0}无需重复执行", currentVersion);
                startDate = DateUtil.addDay(startDate, 1, (short) 2);
                continue;
            } else {
                // The bounds cover one calendar day from 00:00:00 to 23:59:59, and records are
                // chosen by their update time inside it.
                currentStartDate = DateUtil.parseDateFormat(currentVersion + "000000", DateUtil.FORMAT_YYYYMMDDHHMMSS);
                currentEndDate = DateUtil.parseDateFormat(currentVersion + "235959", DateUtil.FORMAT_YYYYMMDDHHMMSS);
                List<SelfWxSignInfo> selfWxSignInfos = selfWxSignInfoService.selectWxSignInfoByUpdateTime(currentStartDate, currentEndDate, payOrgId);
                // A day with no records still gets a zip marked as empty, so each day built gets a
                // monitor row.
                if (selfWxSignInfos == null || selfWxSignInfos.isEmpty()) {
                    generateEmptyZipFile(payOrgId, currentVersion);
                } else {
                    generateFile(payOrgId, selfWxSignInfos, currentVersion);
                }
            }
            startDate = DateUtil.addDay(startDate, 1, (short) 2);
        }
        XxlJobLogger.log(">>>>>>>>end");
        return ReturnT.SUCCESS;
    }

    /**
     * 生成空文件
     */
    private void generateEmptyZipFile(String orgId, String version) throws Exception {
        // The name depends only on orgId and version, so a given day always maps to the same zip
        // path.
        String zipFileName = "ETCTS_SELFWXSIGN_RES_" + orgId + "_" + version + ".zip";
        String zipUrl = jsonZipDir + "/" + zipFileName;
        List<String> jsonList = new ArrayList<>(1);
        try {
            // The single entry uses 0 where a message id would go and holds what JsonUtils writes
            // for an empty string.
            String jsonFileName = orgId + "_" + "0" + "_" + version + ".json";
            String jsonUrl = jsonZipDir + "/" + jsonFileName;
            File jsonFile = new File(jsonUrl);
            JsonUtils.writeValue(jsonFile, "");
            // The name is added only after the write returns, so the cleanup loops delete only
            // files this call has finished writing.
            jsonList.add(jsonFileName);
            File zipFile = new File(zipUrl);
            ZipMultiFile.zipFiles(jsonList.toArray(new String[jsonList.size()]), zipFile, jsonZipDir + File.separator);

            SendPayOrgMonitor sendPayOrgMonitor = new SendPayOrgMonitor();
            sendPayOrgMonitor.setInsertTime(new Date());
            sendPayOrgMonitor.setVersion(version);
            sendPayOrgMonitor.setPayOrgid(orgId);
            sendPayOrgMonitor.setSendFileName(zipFileName);
            sendPayOrgMonitor.setSendFilePath(zipUrl);
            sendPayOrgMonitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.SELF_SIGN_INFO_DOWNLOAD.getCode());
            sendPayOrgMonitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
            sendPayOrgMonitor.setIsEmptyFile(SendPayOrgMonitor.IsEmptyFileEnum.YES.getCode());
            XxlJobLogger.log("生成zip空文件所在路径：{0}", zipUrl);
            // The record is saved only after the zip exists. Any exception is rethrown, so the run
            // stops at this day with FAIL and the next run builds it again.
            sendPayOrgMonitorService.saveIssueInfoMonitor(sendPayOrgMonitor, null, null);
        } catch (Exception e) {
            log.error("生成zip文件发生异常,orgId：{},version:{},error:{}", orgId, version, e);
            XxlJobLogger.log("生成zip文件发生异常,orgId：{0},version:{1},error:{2}", orgId, version, e.getMessage());
            // Removing the zip on failure means no zip is left behind without a monitor row;
            // rethrowing then makes execute stop at this day.
            FileUtil.deleteFile(zipUrl);
            for (String fileName : jsonList) {
                FileUtil.deleteFile(jsonZipDir + File.separator + fileName);
            }
            throw e;
        } finally {
            // On success, this loop is what removes the JSON files once they are inside the zip.
            for (String fileName : jsonList) {
                FileUtil.deleteFile(jsonZipDir + File.separator + fileName);
            }
        }
    }

    /**
     * 生成json文件，并打包成zip
     */
    private void generateFile(String orgId, List<SelfWxSignInfo> selfWxSignInfos, String version) throws Exception {
        // The initial capacity of 16 names holds up to 16000 records before the list grows.
        List<String> jsonList = new ArrayList<>(16);
        String zipFileName = "ETCTS_SELFWXSIGN_RES_" + orgId + "_" + version + ".zip";
        String zipUrl = jsonZipDir + File.separator + zipFileName;
        try {
            SendPayOrgMonitor sendPayOrgMonitor = new SendPayOrgMonitor();
            int selfWxSignInfoSize = selfWxSignInfos.size();
            ETCTS_SELFWXSIGN_RES info;
            // Each pass takes the next slice of at most MAXJSONFILESIZE records. With 2500
            // records, i takes the values 0, 1000 and 2000, and the last slice ends at 2500
            // because the end index is capped at the list size.
            for (int i = 0; i < selfWxSignInfoSize; i = i + MAXJSONFILESIZE) {
                if (selfWxSignInfoSize - i > 0) {
                    List<ETCTS_SELFWXSIGN_RES> selfWxSignRes = new ArrayList<>();
                    List<SelfWxSignInfo> subList = selfWxSignInfos.subList(i, i + MAXJSONFILESIZE > selfWxSignInfoSize ? selfWxSignInfoSize : i + MAXJSONFILESIZE);
                    for (SelfWxSignInfo self : subList) {
                        info = new ETCTS_SELFWXSIGN_RES();
                        // Fields are copied one to one. The two timestamps are formatted with
                        // FORMAT_YYYY_MM_DDTHH_MM_SS, and a null timestamp stays null instead of
                        // being formatted.
                        info.setOpenId(self.getOpenId())
                                .setSignChannel(self.getSignChannel())
                                .setSignStatus(self.getSignStatus())
                                .setVehiclePlate(self.getVehiclePlate())
                                .setDepartment(self.getDepartment())
                                .setIdType(self.getIdType())
                                .setIdNum(self.getIdNum())
                                .setWxChannelType(self.getWxChannelType())
                                .setVehiclePlateColor(self.getVehiclePlateColor())
                                .setPayOrgId(self.getPayOrgId())
                                .setWxSignTime(self.getWxSignTime() == null ? null : DateUtil.format(self.getWxSignTime(), DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS))
                                .setWxDeductMode(self.getWxDeductMode())
                                .setWxCommonUseFlag(self.getWxCommonUseFlag())
                                .setWxTradeScene(self.getWxTradeScene())
                                .setWxUserState(self.getWxUserState())
                                .setWxEventCreateTime(self.getWxEventCreateTime() == null ? null : DateUtil.format(self.getWxEventCreateTime(), DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS));
                        selfWxSignRes.add(info);
                    }
                    // Each JSON file gets its own message id from RuleService, and the id is part
                    // of the file name next to orgId and version.
                    String messageId = ruleService.generateMessageId(orgId);
                    String jsonFileName = orgId + "_" + messageId + "_" + version + ".json";
                    String jsonUrl = jsonZipDir + File.separator + jsonFileName;
                    File jsonFile = new File(jsonUrl);
                    JsonUtils.writeValue(jsonFile, selfWxSignRes);
                    jsonList.add(jsonFileName);
                    XxlJobLogger.log("生成json文件所在路径：{0}", jsonUrl);
                }
            }
            File zipFile = new File(zipUrl);
            // All slice files are zipped in one call, after the last slice has been written.
            ZipMultiFile.zipFiles(jsonList.toArray(new String[jsonList.size()]), zipFile, jsonZipDir + File.separator);

            sendPayOrgMonitor.setInsertTime(new Date());
            sendPayOrgMonitor.setVersion(version);
            sendPayOrgMonitor.setPayOrgid(orgId);
            sendPayOrgMonitor.setSendFileName(zipFileName);
            sendPayOrgMonitor.setSendFilePath(zipUrl);
            sendPayOrgMonitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.SELF_SIGN_INFO_DOWNLOAD.getCode());
            sendPayOrgMonitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
            // Unlike the row from generateEmptyZipFile, this row is marked as not empty.
            sendPayOrgMonitor.setIsEmptyFile(SendPayOrgMonitor.IsEmptyFileEnum.NOT.getCode());
            XxlJobLogger.log("生成zip文件所在路径：{0}", zipUrl);
            // The row is saved only after the zip is complete, so at save time it points to a zip
            // that exists.
            sendPayOrgMonitorService.save(sendPayOrgMonitor);
        } catch (Exception e) {
            log.error("生成zip文件发生异常,orgId：{},version:{},error:{}", orgId, version, e);
            XxlJobLogger.log("生成zip文件发生异常,orgId：{0},version:{1},error:{2}", orgId, version, e.getMessage());
            // A failure in any slice, in zipping or in saving removes the partial zip and every
            // JSON file written so far. The exception is then rethrown so that execute stops at
            // this day.
            FileUtil.deleteFile(zipUrl);
            for (String fileName : jsonList) {
                FileUtil.deleteFile(jsonZipDir + File.separator + fileName);
            }
            throw e;
        } finally {
            for (String fileName : jsonList) {
                FileUtil.deleteFile(jsonZipDir + File.separator + fileName);
            }
        }
    }

}
