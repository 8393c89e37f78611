/*
 * Builds one day-end check JSON file for each requested payment org and records each file in the
 * send-monitor table with a not-sent status. `execute` parses a `payOrgs&YYYYMMDD` argument,
 * defaults the version to yesterday, and narrows all orgs to the requested codes.
 * `generateJsonFile` loads the monitor rows for that version once and groups them by org. For each
 * org, it totals the counts and amounts of pass and deduction records, writes the file, then saves
 * the monitor row. An org that already has a check record for the version is skipped. Any failure
 * deletes that org's file and rethrows, which stops the remaining orgs.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import cn.hutool.core.util.StrUtil;

import com.privevia.selfclse.persistense.beans.SelfPayOrgInfo;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.service.DeductionTransactionInfoService;
import com.privevia.selfclse.persistense.service.PassTransactionInfoService;
import com.privevia.selfclse.persistense.service.SelfPayOrgInfoService;
import com.privevia.selfclse.persistense.service.SendPayOrgMonitorService;
import com.privevia.selfclse.timing.business.dto.ORG_DAYCHECK_HEAD;
import com.privevia.selfclse.timing.business.dto.ORG_DAYCHECK_SENDRECORD;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import com.privevia.selfclse.timing.business.utils.FileUtil;
import com.privevia.selfclse.timing.business.utils.JsonUtils;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHander;
import com.xxl.job.core.log.XxlJobLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * @Desc: 生成日终核对json文件定时任务
 */
@JobHander("generateDayCheckJobHandler")
@Component
public class GenerateDayCheckJobHandler extends IJobHandler{

    private static final Logger log = LoggerFactory.getLogger(GenerateDayCheckJobHandler.class);
    //日终核对文件存放基础路径
    @Value("${local.jsonZipDir}")
    private String jsonZipDir;
    @Autowired
    private PassTransactionInfoService passTransactionInfoService;
    @Autowired
    private DeductionTransactionInfoService deductionTransactionInfoService;
    @Autowired
    private SelfPayOrgInfoService selfPayOrgInfoService;
    @Autowired
    private SendPayOrgMonitorService sendPayOrgMonitorService;
    //参数：支付机构code
    private static final String PARAM_KEY_PAYORG = "payOrg";
    //参数：版本号
    private static final String PARAM_KEY_VERSION = "version";

    @Override
    public ReturnT<String> execute(String... params) throws Exception {
        XxlJobLogger.log(">>>>>>>>start");
        // `now` is the reference point for the default version, which is one day before the moment
        // the job runs.
        Date now = new Date();
        XxlJobLogger.log("支持参数格式：payOrgs&YYYYMMDD");
        XxlJobLogger.log("payOrgs：必填！表示要生成日终核对文件的支付机构编码，多个用逗号分隔。");
        XxlJobLogger.log("YYYYMMDD:非必填！表示要生成指定版本号，YYYYMMDD不为空则按照生这个日期生成指定版本号文件");

        // The parameter must be "payOrgs&YYYYMMDD"; the host split it on commas, so its parts are joined back.
        if(params == null || params.length == 0) {
            XxlJobLogger.log("输入任务参数不符合格式，参数格式为：payOrgs&YYYYMMDD");
            return ReturnT.FAIL;
        }
        // The limit of -1 keeps a trailing empty part, so "A,B&" gives ["A,B", ""] and still
        // passes the length check. Likewise, parts ["A", "B&20210101"] join to "A,B&20210101" and
        // give ["A,B", "20210101"].
        String[] paramArray = String.join(",", params).split("&", -1);
        // A missing '&' gives one part and a second '&' gives three; both are rejected.
        if(paramArray == null || paramArray.length != 2) {
            XxlJobLogger.log("输入任务参数不符合格式，参数格式为：payOrgs&YYYYMMDD");
            return ReturnT.FAIL;
        }
        String payOrgs = paramArray[0];
        if(StrUtil.isBlank(payOrgs)) {
            XxlJobLogger.log("payOrgs：必填！表示要生成日终核对文件的支付机构编码，多个用逗号分隔");
            return ReturnT.FAIL;
        }
        //默认版本号为前一天
        String currenVersion = DateUtil.format(DateUtil.addDay(now, -1, (short) 2), DateUtil.FORMAT_YYYYMMDD);
        // A non-blank version is taken verbatim and becomes part of the file name and the monitor
        // row.
        if(StrUtil.isNotBlank(paramArray[1])) {
            currenVersion = paramArray[1];
        }
        //查询所有支付机构信息
        List<SelfPayOrgInfo> payOrgList = selfPayOrgInfoService.getAllList();
        // The list is split on ',' and '-', and an org is kept when its code is one of the parts.
        payOrgList = payOrgList.stream().filter(selfPayOrgInfo -> Arrays.asList(payOrgs.split("[,-]")).contains(selfPayOrgInfo.getCode())).collect(Collectors.toList());
        //生成指定版本类型日终核对json文件
        generateJsonFile(currenVersion, payOrgList);
        XxlJobLogger.log(">>>>>>>>end");
        return ReturnT.SUCCESS;
    }

    /**
     * 根据版本号生成日终核对json文件
     * @param dateVersion 版本号(YYYYMMDD)
     * @param payOrgList 要生成文件的支付机构
     */
    private void generateJsonFile(String dateVersion, List<SelfPayOrgInfo> payOrgList) {
        // One query covers every org for this version. The grouped map is then looked up per org
        // instead of querying inside the loop.
        List<SendPayOrgMonitor> monitorList = sendPayOrgMonitorService.findDayCheckList(dateVersion);
        Map<String, List<SendPayOrgMonitor>> map = groupByMonitorData(monitorList);
        for (SelfPayOrgInfo payOrg : payOrgList) {
            // The path is declared outside the try so the catch block can delete it. If the
            // failure happens before the path is built, the delete receives an empty string.
            String jsonUrl = "";
            try {
                // 判断数据库中是否已经生成发送记录，没有才往下走，有的话跳过该机构
                List<SendPayOrgMonitor> hadMonitor = sendPayOrgMonitorService.findByCondition(payOrg.getCode(), dateVersion, SendPayOrgMonitor.SendFileTypeEnum.CHECK_TRANSACTION_DOWNLOAD.getCode());
                // Any existing CHECK_TRANSACTION_DOWNLOAD row for this org and version makes
                // reruns skip the org instead of writing a second file and record.
                if(CollectionUtils.isNotEmpty(hadMonitor)) {
                    XxlJobLogger.log("版本号:{0}，已经生成，不能重复生成", dateVersion);
                    continue;
                }
                // The lookup is null for an org with no monitor rows. Such an org still gets a
                // file with zero totals and no send records.
                List<SendPayOrgMonitor> monitors = map.get(payOrg.getCode());
                ORG_DAYCHECK_HEAD head = new ORG_DAYCHECK_HEAD();
                // Pass rows feed `totalCount` and `totalAmount`, and deduction rows feed
                // `totalPayCount` and `totalPayAmount`.
                Integer totalCount = 0;
                Long totalAmount = 0L;
                Integer totalPayCount = 0;
                Long totalPayAmount = 0L;
                //生成日终核对json对象
                if(CollectionUtils.isNotEmpty(monitors)) {
                    List<ORG_DAYCHECK_SENDRECORD> detailList = new ArrayList<>();
                    for (SendPayOrgMonitor monitor:monitors) {
                        ORG_DAYCHECK_SENDRECORD detail = new ORG_DAYCHECK_SENDRECORD();
                        // A row of any other file type still adds a detail, but only its version
                        // is set.
                        if(monitor.getSendFileType().equals(SendPayOrgMonitor.SendFileTypeEnum.PASS_TRANSACTION_DOWNLOAD.getCode())) {
                            // Count and fee sum are taken per monitor row. They are unboxed into
                            // the running totals, so a null from the service raises an exception
                            // that the catch below handles.
                            Integer count = passTransactionInfoService.counBySendMonitorId(monitor.getId());
                            Long money = passTransactionInfoService.sumFeeBySendMonitorId(monitor.getId());
                            detail.setCount(count);
                            detail.setAmount(money);
                            totalCount += count;
                            totalAmount += money;
                            // Detail type 1 marks pass records and type 3 marks deduction records.
                            detail.setType(1);
                        } else if(monitor.getSendFileType().equals(SendPayOrgMonitor.SendFileTypeEnum.DEDUCTION_TRANSACTION_DOWNLOAD.getCode())) {
                            Integer count = deductionTransactionInfoService.counBySendMonitorId(monitor.getId());
                            Long money = deductionTransactionInfoService.sumFeeBySendMonitorId(monitor.getId());
                            detail.setCount(count);
                            detail.setAmount(money);
                            totalPayCount += count;
                            totalPayAmount += money;
                            detail.setType(3);
                        }
                        detail.setVersion(monitor.getVersion());
                        detailList.add(detail);

                    }
                    head.setSendRecord(detailList);
                }
                head.setOrgid(payOrg.getCode());
                head.setSendDate(dateVersion);
                head.setTotalAmount(totalAmount);
                head.setTotalCount(totalCount);
                head.setTotalPayAmount(totalPayAmount);
                head.setTotalPayCount(totalPayCount);
                // 生成json文件名是的规则
                String jsonFileName = new StringBuilder("ETCTS_DERS_RES_").append(payOrg.getCode()).append("_").append(dateVersion).append(".json").toString();
                // 拼装json文件路径：存放文件目录/文件名
                jsonUrl = new StringBuilder(jsonZipDir).append(File.separator).append(jsonFileName).toString();
                // With `jsonZipDir` "/data/json", org "A1" and version "20210101", the path is
                // "/data/json/ETCTS_DERS_RES_A1_20210101.json".
                File jsonFile = new File(jsonUrl);
                //写文件
                JsonUtils.writeValue(jsonFile, head);
                // 往monitor数据库中插入记录
                SendPayOrgMonitor sendPayOrgMonitor = new SendPayOrgMonitor();
                // The row is saved only after the file is written. Its file type is what the
                // duplicate check at the top of the loop looks for on later runs.
                sendPayOrgMonitor.setInsertTime(new Date());
                sendPayOrgMonitor.setVersion(dateVersion);
                sendPayOrgMonitor.setPayOrgid(payOrg.getCode());
                sendPayOrgMonitor.setSendFileName(jsonFileName);
                sendPayOrgMonitor.setSendFilePath(jsonUrl);
                sendPayOrgMonitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.CHECK_TRANSACTION_DOWNLOAD.getCode());
                sendPayOrgMonitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
                sendPayOrgMonitor.setIsEmptyFile(SendPayOrgMonitor.IsEmptyFileEnum.NOT.getCode());
                // If saving throws, the catch deletes the file just written, so this org is left
                // with neither file nor record.
                sendPayOrgMonitorService.save(sendPayOrgMonitor);
                XxlJobLogger.log("生成json文件所在路径：{0}", jsonUrl);
            } catch (Exception e) {
                // Rethrowing ends the loop. Orgs processed earlier keep their files and rows, and
                // later orgs are not attempted.
                e.printStackTrace();
                XxlJobLogger.log("生成zip文件发生异常,orgId：{0},version:{1},error:{2}", payOrg.getCode(), dateVersion, e.getMessage());
                // 如果有异常，删除已生成的json文件
                FileUtil.deleteFile(jsonUrl);
                throw e;
            }
        }

    }

    /**
     * 按照支付机构id分组 使用java8的流进行分组
     *
     * @return 以支付机构id为键的发送监控数据
     */
    private Map<String, List<SendPayOrgMonitor>> groupByMonitorData(List<SendPayOrgMonitor> monitors) {
        // An empty list yields an empty map. `Collectors.groupingBy` throws `NullPointerException`
        // for a row whose org id is null.
        return monitors.stream().collect(Collectors.groupingBy(monitor -> monitor.getPayOrgid()));
    }

}
