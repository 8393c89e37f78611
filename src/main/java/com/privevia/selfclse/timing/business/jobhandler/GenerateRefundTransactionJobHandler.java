/*
 * Builds the refund result package that is sent to one issuer organisation for a single day
 * version, run as an XXL-Job task. The version comes from the second job parameter, or else is the
 * day after the highest version already recorded for the organisation, or else yesterday. Before
 * loading data, the job requires a reconciliation download log for that version. It then loads
 * that day's refunds for a fixed sign channel, writes them into JSON files of up to 1000 records
 * each, and zips them. Finally it stores a not-sent monitor row pointing at the zip; a day with no
 * refunds yields a zip holding one empty JSON file, flagged as empty.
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
import com.privevia.selfclse.persistense.beans.SelfRefundOnlineInfo;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.service.RuleService;
import com.privevia.selfclse.persistense.service.SelfClseDownloadLogService;
import com.privevia.selfclse.persistense.service.SelfRefundOnlineInfoService;
import com.privevia.selfclse.persistense.service.SendPayOrgMonitorService;
import com.privevia.selfclse.timing.business.dto.ETCTS_SELFREFUNDBILL_RES;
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

/**
 * 生成ETCTS.SELFREFUNDBILL.RES文件
 */
@JobHander("generateRefundTransactionJobHandler")
@Component
public class GenerateRefundTransactionJobHandler extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(GenerateRefundTransactionJobHandler.class);
    @Autowired
    private SendPayOrgMonitorService  sendPayOrgMonitorService;
    @Autowired
    private SelfClseDownloadLogService selfClseDownloadLogService;
    @Autowired
    private SelfRefundOnlineInfoService selfRefundOnlineInfoService;
    @Autowired
    private RuleService ruleService;
    @Autowired
    private TransactionTemplate transactionTemplate;
    /**
     * Directory that receives both the JSON files and the zip built from them; this handler never
     * deletes the JSON files afterwards.
     */
    @Value("${local.jsonZipDir}")
    private String jsonZipDir;


    /**
     * Property names are matched case-insensitively when copying entity fields onto the response
     * DTO, and serialVersionUID is skipped.
     */
    private static final CopyOptions OPTIONS = CopyOptions.create().ignoreCase().setIgnoreProperties("serialVersionUID");
    /**
     * Local time without a zone, used for the logged query range and for the three time fields in
     * the output, e.g. half past nine in the morning becomes "...T09:30:00".
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Only refunds with this sign channel value are selected by the query.
     */
    private static final String SIGNCHANNEL = "102";


    /**
     * @param params
     *      参数隔&拼接 params是个数组，索引为0的值为payOrgId,索引为1的值为版本号（可选）
     */
    @Override
    public ReturnT<String> execute(String... params) throws Exception {
        XxlJobLogger.log("开始执行生成退费结果文件任务");
        StopWatch stopWatch = new StopWatch("生成退费结果文件");
        // Only the first job parameter is read; it is split on '&' into the organisation id and an
        // optional version, e.g. "orgId&version".
        String[] arr = validateAndExtractParameters(params);
        String payOrgId = arr[0];
        // 计算版本号
        stopWatch.start("计算版本号");
        String currentDate = determineCurrentDate(arr);
        stopWatch.stop();
        // 前置条件验证,判断当前远程文件是否已经对账
        stopWatch.start("验证退费是否对账");
        // Runs before any query or file write, so an unreconciled version aborts the job with an
        // exception and produces no files or monitor row.
        verify(currentDate);
        stopWatch.stop();
        //时间范围
        Date startTime =DateUtil.parse(currentDate+"000000","yyyyMMddHHmmss").toJdkDate();
        Date endTime = DateUtil.parse(currentDate+"235959","yyyyMMddHHmmss").toJdkDate();
        XxlJobLogger.log("开始查询退费交易，时间范围：{0} - {1}", DateUtil.format(startTime, DATE_FORMAT), DateUtil.format(endTime, DATE_FORMAT));
        stopWatch.start("查询退费交易");
        List<SelfRefundOnlineInfo> selfRefundOnlineInfos = selfRefundOnlineInfoService.selectBySignChannelAndBetweenTime(SIGNCHANNEL,startTime,endTime);
        XxlJobLogger.log("查询到{0}条退费交易", selfRefundOnlineInfos.size());
        stopWatch.stop();
        //生成文件
        stopWatch.start("生成文件");
        generateFilesAndZip(selfRefundOnlineInfos, payOrgId, currentDate);
        stopWatch.stop();
        XxlJobLogger.log(stopWatch.prettyPrint());
        return ReturnT.SUCCESS;
    }

    private String[] validateAndExtractParameters(String... args) {
        Assert.noNullElements(args, "参数不能为空");
        String param = args[0];
        String[] arr = StrUtil.splitToArray(param, '&');
        Assert.state(arr.length >= 1, "参数格式不正确");
        return arr;
    }

    private String determineCurrentDate(String[] arr) {
        //发行方机构号 沿用
        String payOrgId = arr[0];
        //当前日期
        LocalDate now = LocalDate.now(ZoneId.systemDefault());
        // Default is yesterday in the server's zone; the ISO yyyy-MM-dd text loses its dashes to
        // become yyyyMMdd.
        LocalDate yesterday = now.plusDays(-1);
        //默认昨天日期
        String currentDate = yesterday.toString().replace("-", "");
        // Only exactly two parts select the explicit version; three or more parts fall through to
        // the derived version and the extras are ignored.
        if (arr.length == 2) {
            currentDate = arr[1];
            //根据发行方机构号、版本、消息号校验是否存在记录
            List<SendPayOrgMonitor> monitors = sendPayOrgMonitorService.findByCondition(payOrgId, currentDate,SendPayOrgMonitor.SendFileTypeEnum.ETCTS_SELFREFUNDBILL_DOWNLOAD.getCode());
            // An explicit version is refused if a monitor row already exists for this org, version
            // and send file type, so a rerun of the same version fails here.
            Assert.state(CollUtil.isEmpty(monitors), "[{}]版本已经存在", currentDate);
        } else {
            // Must use the same send file type as the lookup above (the one saveOrgMonitor writes),
            // or the explicit and default paths would see different version histories.
            String maxVersion = sendPayOrgMonitorService.findOrgMaxVersion(SendPayOrgMonitor.SendFileTypeEnum.ETCTS_SELFREFUNDBILL_DOWNLOAD.getCode(),payOrgId);
            // A blank result, such as on an organisation's first run, keeps yesterday; otherwise
            // the next day is taken, and the one-day offset rolls across month and year ends.
            if (StrUtil.isNotBlank(maxVersion)) {
                //最大版本的下一天
                DateTime dateTime = DateUtil.parse(maxVersion, "yyyyMMdd").offsetNew(DateField.DAY_OF_YEAR, 1);
                currentDate = dateTime.toString("yyyyMMdd");
            }
        }
        return currentDate;
    }

    private void verify(String currentDate) {

        //根据商户编号找到商户
        String businessKey = XxlConfClient.get("hljapp.zswx.mchid");
        // Looks up the download log by version, a fixed type code and the merchant id read from
        // XxlConf; a null result means the day is not yet reconciled.
        SelfClseDownloadLog selfClseDownloadLog = selfClseDownloadLogService.findByVersion(currentDate,6,businessKey);
        Assert.notNull(selfClseDownloadLog, "[{}]微信暂未对账",currentDate);
    }

    /**
     * 生成文件并且压缩文件
     *
     * @param selfRefundOnlineInfos
     * @param payOrgId
     * @param currentDate
     */
    @SuppressWarnings("unchecked")
    private void generateFilesAndZip(List<SelfRefundOnlineInfo> selfRefundOnlineInfos, String payOrgId, String currentDate) throws Exception {
        //文件名生成方式
        Function<String, String> fileNameFunction = messageId -> StrUtil.format("{}_{}_{}.json", payOrgId, messageId, currentDate);
        //是否空文件
        Integer isEmptyFile = SendPayOrgMonitor.IsEmptyFileEnum.NOT.getCode();
        //zip文件名
        String zipFileName = "ETCTS_SELFREFUNDBILL_RES_" + payOrgId + "_" + currentDate + ".zip";
        //压缩文件全路径
        String zipUrl = jsonZipDir + File.separator + zipFileName;
        //不存在退费交易，生成空包
        if (CollUtil.isEmpty(selfRefundOnlineInfos)) {
            // The empty package still gets a monitor row, so the version counts as produced and
            // the next default run moves on to the following day.
            generateEmptyFile(payOrgId, currentDate, zipFileName, zipUrl, fileNameFunction);
            return;
        }
        //文件拆分
        List<List<SelfRefundOnlineInfo>> arrList = CollUtil.split(selfRefundOnlineInfos, 1000);
        ArrayList<File> files = new ArrayList<File>();
        for (List<SelfRefundOnlineInfo> refundOnlineInfos : arrList) {
            // Each chunk gets a fresh message id from ruleService, which is embedded in that
            // chunk's file name.
            String messageId = ruleService.generateMessageId(payOrgId);
            String filename = fileNameFunction.apply(messageId);
            String jsonUrl = jsonZipDir + File.separator + filename;
            File file = generateJsonFile(jsonUrl, refundOnlineInfos);
            files.add(file);
            // Logged once per chunk, always naming the zip rather than the chunk's JSON file.
            XxlJobLogger.log("[{0}]版本有数据，生成文件[{1}]", currentDate, zipFileName);
        }
        //压缩
        ZipUtil.zip(FileUtil.newFile(zipUrl), false, files.toArray(new File[0]));
        //插入压缩包记录
        saveOrgMonitor(payOrgId, currentDate, zipUrl, isEmptyFile, zipFileName);
    }

    private void generateEmptyFile(String payOrgId, String currentDate, String zipFileName, String zipUrl, Function<String, String> fileNameFunction) {
        // The fixed message id "0" gives the empty file the name payOrgId_0_version.json.
        String emptyFilename = fileNameFunction.apply("0");
        String jsonUrl = jsonZipDir + File.separator + emptyFilename;
        // Creates a zero-byte file, which becomes the only entry in the zip.
        FileUtil.touch(jsonUrl);
        ZipUtil.zip(jsonUrl, zipUrl);
        saveOrgMonitor(payOrgId, currentDate, zipUrl, SendPayOrgMonitor.IsEmptyFileEnum.YES.getCode(), zipFileName);
        XxlJobLogger.log("[{0}]版本未有数据，生成空包[{1}]", currentDate, zipFileName);
    }

    private File generateJsonFile(String jsonUrl, List<SelfRefundOnlineInfo> refundOnlineInfos) {
        File file = FileUtil.newFile(jsonUrl);
        try {
            // A write failure is logged with the file name and rethrown unchecked, which stops the
            // chunk loop before zipping or saving the monitor row.
            JsonUtils.writeValue(file, mapper(refundOnlineInfos));
        } catch (Exception e) {
            XxlJobLogger.log("生成文件[{0}]失败", file.getName());
            throw new RuntimeException(e);
        }

        return file;
    }

    private List<ETCTS_SELFREFUNDBILL_RES> mapper(List<SelfRefundOnlineInfo> selfRefundOnlineInfos) {
        return selfRefundOnlineInfos.stream().map(selfRefundOnlineInfo ->{
            ETCTS_SELFREFUNDBILL_RES response = new ETCTS_SELFREFUNDBILL_RES();
            // The copy fills the matching fields first; the three time fields are then overwritten
            // with formatted strings.
            BeanUtil.copyProperties(selfRefundOnlineInfo, response, OPTIONS);
            // When a time is null, the Optional is empty and the setter is not called, so the
            // value left by the copy stays.
            Optional
                    .of(selfRefundOnlineInfo)
                    .map(SelfRefundOnlineInfo::getExtime)
                    .map(t -> DateUtil.format(t, DATE_FORMAT))
                    .ifPresent(response::setExtime);
            Optional
                    .of(selfRefundOnlineInfo)
                    .map(SelfRefundOnlineInfo::getEntime)
                    .map(t -> DateUtil.format(t, DATE_FORMAT))
                    .ifPresent(response::setEntime);
            Optional
                    .of(selfRefundOnlineInfo)
                    .map(SelfRefundOnlineInfo::getRefundTime)
                    .map(t -> DateUtil.format(t, DATE_FORMAT))
                    .ifPresent(response::setRefundTime);
            return response;
        }).collect(Collectors.toList());
    }

    /**
     * 插入监控表
     *
     * @param payOrgId    发行方机构号
     * @param version     版本
     * @param zipUrl      压缩文件路径
     * @param isEmptyFile 是否空文件
     * @param zipFileName 压缩文件文件名
     */
    @SuppressWarnings("Duplicates")
    private void saveOrgMonitor(String payOrgId, String version, String zipUrl, Integer isEmptyFile, String zipFileName) {
        XxlJobLogger.log("[{0}]版本生成文件[{1}]", version, zipFileName);
        SendPayOrgMonitor monitor = new SendPayOrgMonitor();
        // The insert time is the moment of saving, not the version day.
        monitor.setInsertTime(Calendar.getInstance().getTime());
        monitor.setVersion(version);
        monitor.setPayOrgid(payOrgId);
        monitor.setSendFileName(zipFileName);
        monitor.setSendFilePath(zipUrl);
        monitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.ETCTS_SELFREFUNDBILL_DOWNLOAD.getCode());
        // Every new package starts in the not-sent state, whether or not it is empty.
        monitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
        monitor.setIsEmptyFile(isEmptyFile);
        // The save runs in its own transaction from the template; if it fails, the zip and JSON
        // files stay on disk without a monitor row.
        transactionTemplate.execute(t -> sendPayOrgMonitorService.save(monitor));
    }

}
