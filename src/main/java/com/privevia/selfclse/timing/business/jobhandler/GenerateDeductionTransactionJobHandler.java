/*
 * Downloads clearing deduction transactions one version at a time, splits them by issuer and
 * writes each issuer a zip of JSON files, recording each zip as a SendPayOrgMonitor row. execute
 * chooses the versions: either the single version passed in params, or each version from the one
 * after the highest recorded up to the current time. It calls doBusiness for each version in order
 * and stops at the first failure. doBusiness gets the source zip (HTTP download with an MD5 check,
 * or a local zip) and turns every transaction record into a DeductionTransactionInfo. It then
 * groups the records by issuer and by provinceId, writes and zips the JSON, and saves the
 * version's monitor rows in one call. The issuer set built in execute is shared across versions
 * and grows with each issuer found in the data, and temporary files are removed in finally blocks.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import cn.hutool.json.JSONObject;

import com.privevia.selfclse.api.sdk.bean.ORG_DEDUCTION_DETAIL;
import com.privevia.selfclse.api.sdk.bean.ORG_DEDUCTION_DETAIL_RECORD;
import com.privevia.selfclse.api.sdk.bean.ORG_DEDUCTION_HEAD;
import com.privevia.selfclse.persistense.beans.DeductionTransactionInfo;
import com.privevia.selfclse.persistense.beans.SelfPayOrgInfo;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor;
import com.privevia.selfclse.persistense.common.enums.HadCreateSendFileEnum;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.service.CardInfoService;
import com.privevia.selfclse.persistense.service.RuleService;
import com.privevia.selfclse.persistense.service.SelfPayOrgInfoService;
import com.privevia.selfclse.persistense.service.SendPayOrgMonitorService;
import com.privevia.selfclse.timing.business.dto.BANK_DEDUCTION_HEAD;
import com.privevia.selfclse.timing.business.dto.BANK_DEDUCTION_TRANSACTION;
import com.privevia.selfclse.timing.business.dto.BANK_DEDUCTION_TRANSACTIONRECORD;
import com.privevia.selfclse.timing.business.dto.ETCTS_SUM_REQ;
import com.privevia.selfclse.timing.business.utils.ClseHttpFileReponse;
import com.privevia.selfclse.timing.business.utils.ClseHttpRequestUtil;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import com.privevia.selfclse.timing.business.utils.FileUtil;
import com.privevia.selfclse.timing.business.utils.FileUtils;
import com.privevia.selfclse.timing.business.utils.JsonUtils;
import com.privevia.selfclse.timing.business.utils.MD5Util;
import com.privevia.selfclse.timing.business.utils.ZipMultiFile;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHander;
import com.xxl.job.core.log.XxlJobLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@JobHander(value = "generateDeductionTransactionJobHandler")
@Component
public class GenerateDeductionTransactionJobHandler extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(GenerateDeductionTransactionJobHandler.class);

    /**
     * 每个json文件最多包含的明细数
     */
    private final static int MAXJSONFILESIZE = 1000;

    /**
     * 转专户发行方编码
     */
    private final static String SPECIAL_ORG_CODE = "54";

    /**
     * 相邻版本号间隔（小时）
     */
    private int SPEN_TIME_HOUR = 2;

    /**
     * 首个版本号的时分
     */
    private String FIRST_HHMM = "0155";

    /**
     * 根目录
     */
    @Value("${local.jsonZipDir}")
    private String jsonZipDir;

    /**
     * 清分下载扣款交易统计URL
     */
    @Value("${clse.bankapi.download.url}")
    private String downloadUrl;

    /**
     * 本方机构编码
     */
    @Value("${clse.self.orgCode}")
    private String orgCode;

    /**
     * 读取调用清分接口的认证字符串
     */
    @Value("${clse.bankapi.auth}")
    private String confAuth;

    /**
     * psbc发行方编码
     */
    @Value("${clse.psbc.cardCode}")
    private String psbcCardCode;

    /**
     * Supplies a new message id for each generated JSON file.
     */
    @Autowired
    private RuleService ruleService;

    /**
     * Gives the highest recorded version, checks for an existing row per issuer and version, and
     * saves the rows built for a version.
     */
    @Autowired
    private SendPayOrgMonitorService sendPayOrgMonitorService;

    /**
     * Source of the configured issuer codes that receive a package for every version, even an
     * empty one.
     */
    @Autowired
    private SelfPayOrgInfoService selfPayOrgInfoService;

    @Autowired
    private CardInfoService cardInfoService;

    @Override
    public ReturnT<String> execute(String... params) throws Exception {
        XxlJobLogger.log(">>>>>>>>start");
        Date now = new Date();
        String currenVersion = "";
        String localZipPath = "";
        XxlJobLogger.log(">>>>>>>>params:{0},now:{1}", params, now);
        // True for catch-up mode, where versions are derived from the stored maximum instead of
        // taken from params.
        boolean isBusiness = true;
        // params[0] is a fixed version and params[1] an optional local zip. With a version given,
        // only that version is run. A failed version fails the job.
        if (params != null && params.length > 0) {
            currenVersion = params[0];
            isBusiness = false;
            if (params.length > 1) {
                localZipPath = params[1];
            }
        }
        // Code "54" and the PSBC code are left out of the max-version lookup and removed from the
        // issuer set here and again in doBusiness, so those issuers get no package from this job.
        List<String> excludeCodes = new ArrayList<>();
        excludeCodes.add(SPECIAL_ORG_CODE);
        excludeCodes.add(psbcCardCode);
        // Highest version already recorded for this file type among the other issuers; when it is
        // blank, getNextVersion starts from today's first version.
        String maxVersion = sendPayOrgMonitorService.findMaxVersionExclude(SendPayOrgMonitor.SendFileTypeEnum.DEDUCTION_TRANSACTION_DOWNLOAD.getCode(), excludeCodes);
        List<SelfPayOrgInfo> payOrgList = selfPayOrgInfoService.getAllList();
        // This same set is passed to every doBusiness call in the run, and doBusiness adds the
        // issuers it finds in the data, so they stay in it for later versions.
        Set<String> payOrgSet = payOrgList.stream().map(SelfPayOrgInfo::getCode).collect(Collectors.toSet());
        payOrgSet.remove(psbcCardCode);
        payOrgSet.remove(SPECIAL_ORG_CODE);
        boolean isContinue = true;

        if (isBusiness) {
            currenVersion = getNextVersion(maxVersion);
            // Both sides are 12-digit yyyyMMddHHmm numbers, so numeric order is time order; each
            // version due by now runs oldest first, and the loop ends once the next version is in
            // the future or one run returns false.
            while (isContinue && Long.valueOf(DateUtil.format(now, DateUtil.FORMAT_YYYYMMDDHHMM)).compareTo(Long.valueOf(currenVersion)) >= 0) {
                XxlJobLogger.log(">>>>>>>>currenVersion:{0}", currenVersion);
                isContinue = doBusiness(currenVersion, payOrgSet, localZipPath);
                currenVersion = getNextVersion(currenVersion);
            }
        } else {
            isContinue = doBusiness(currenVersion, payOrgSet, localZipPath);
        }
        XxlJobLogger.log(">>>>>>>>end");
        // In catch-up mode a run with no due version returns SUCCESS, because isContinue starts
        // true.
        return isContinue ? ReturnT.SUCCESS : ReturnT.FAIL;
    }

    /**
     * @param version     任务版本号
     * @param payOrgSet   发行方编码集合
     * @param localZipPath 本地ZIP压缩包
     * @return 处理是否成功
     */
    private boolean doBusiness(String version, Set<String> payOrgSet, String localZipPath) {
        // Declared before the try so that the catch and finally blocks can clean up whatever was
        // created before a failure.
        String zipFilePath = "";
        String upzipPath = "";
        String reqJsonUrl = "";
        List<File> jsonfileList = new ArrayList<>();
        try {
            // 1.开始请求清分系统获取对应版本号的清分数据集合
            ETCTS_SUM_REQ req = new ETCTS_SUM_REQ();
            // The request body carries only the version.
            req.setVersion(version);
            //请求文件名称
            String reqFileName = "ETCTS_SUM_REQ_" + orgCode + "_" + version + ".json";
            // Built even in local-zip mode, where no request file is written; finally deletes this
            // path either way.
            reqJsonUrl = jsonZipDir + File.separator + reqFileName;
            // Collects one entry per transaction record across all JSON files in the zip.
            List<DeductionTransactionInfo> deductionInfos = new ArrayList<DeductionTransactionInfo>();
            if (StringUtils.isNotBlank(localZipPath)) {
                XxlJobLogger.log("版本号：{0}，采用本地ZIP压缩包：{1}", version, localZipPath);
                // A local zip skips both the HTTP request and the MD5 check.
                jsonfileList = ZipMultiFile.unzip(new File(localZipPath), null);
                if (CollectionUtils.isEmpty(jsonfileList)) {
                    XxlJobLogger.log("版本号：{0}，ZIP压缩包没有JSON文件", version);
                    return false;
                }
                // The unzip folder is taken as everything before the first '.' of the file name.
                upzipPath = localZipPath.substring(0, localZipPath.indexOf(".", localZipPath.lastIndexOf(File.separator)));
            } else {
                //请求转换为json文件
                File reqJsonFile = new File(reqJsonUrl);
                JsonUtils.writeValue(reqJsonFile, req);
                //发送httprequest请求，返回文件流
                ClseHttpFileReponse clseHttpFileReponse = ClseHttpRequestUtil.sendReqFile(downloadUrl, reqJsonUrl, confAuth);
                // Status 200 carries a zip. 711 is accepted without one, which leaves jsonfileList
                // empty, so each issuer in payOrgSet that has no row yet gets an empty package for
                // this version.
                if (!(clseHttpFileReponse.getStatusCode().equals(200) || clseHttpFileReponse.getStatusCode().equals(711))) {
                    XxlJobLogger.log("调用清分api下载扣款交易数据失败，version:{0},clseHttpFileReponse：{1}", version, clseHttpFileReponse);
                    return false;
                }
                //返回值处理
                if (clseHttpFileReponse.getStatusCode().equals(200)) {
                    // Uses the file name from the response. The downloaded zip is deleted only by
                    // the outer catch.
                    zipFilePath = jsonZipDir + File.separator + clseHttpFileReponse.getFileName();
                    byte[] fileByte = clseHttpFileReponse.getFileByte();
                    ZipMultiFile.convertFile(fileByte, zipFilePath);
                    // Reads the zip back from disk so the digest covers the bytes actually
                    // written.
                    byte[] buff = FileUtils.getContent(zipFilePath);
                    String orginaltoMD5 = "";
                    try {
                        // A digest failure is only logged; the comparison below then decides the
                        // outcome.
                        orginaltoMD5 = MD5Util.encodeMD5Hex(buff);
                    } catch (Exception e) {
                        XxlJobLogger.log("文件名参数:[{0}],MD5加密异常", zipFilePath);
                    }
                    // The response MD5 is upper-cased before an exact string comparison with the
                    // local digest, and a mismatch fails the version before anything is unzipped.
                    if (!clseHttpFileReponse.getBinfileMd5().toUpperCase().equals(orginaltoMD5)) {
                        XxlJobLogger.log("调用清分api下载扣款交易数据失败，上传MD5：{0}，文件流MD5：{1}", clseHttpFileReponse.getBinfileMd5(), orginaltoMD5);
                        return false;
                    }
                    //解压,解压后的文件保存路径，解压后文件个数
                    jsonfileList = ZipMultiFile.unzip(new File(zipFilePath), null);
                    if (CollectionUtils.isEmpty(jsonfileList)) {
                        XxlJobLogger.log("版本号：{0}，ZIP压缩包没有JSON文件", version);
                        return false;
                    }
                    // Searching from the last separator ignores dots in directory names:
                    // jsonZipDir/A_B.zip gives jsonZipDir/A_B, which finally deletes.
                    upzipPath = zipFilePath.substring(0, zipFilePath.indexOf(".", zipFilePath.lastIndexOf(File.separator)));
                }
            }

            // One insert time is shared by all rows of this version.
            Date insertTime = new Date();
            for (File file : jsonfileList) {
                String jsonFileName = file.getName();
                // The third '_' token of the name is the message id, so X_Y_0_V.json gives "0", an
                // empty package. A name with fewer than three tokens throws and fails the version
                // through the outer catch.
                String messageId = jsonFileName.split("_")[2];
                if (messageId.equals("0")) {
                    XxlJobLogger.log("版本号:{0}，返回空包", version);
                    continue;
                } else {
                    // Rebuilds the same path as the file itself.
                    String jsonFilePath = file.getParent() + File.separator + jsonFileName;
                    BANK_DEDUCTION_HEAD res = JsonUtils.readValue(new File(jsonFilePath), BANK_DEDUCTION_HEAD.class);
                    if (res != null) {
                        List<BANK_DEDUCTION_TRANSACTION> detailList = res.getTransaction();
                        for (BANK_DEDUCTION_TRANSACTION detail : detailList) {
                            List<BANK_DEDUCTION_TRANSACTIONRECORD> recordList = detail.getTransactionRecord();
                            // Each record becomes one row, carrying the detail-level fields of its
                            // parent detail.
                            recordList.forEach(record -> {
                                DeductionTransactionInfo info = new DeductionTransactionInfo();
                                // A blank card id or "0" counts as no card, so cardId stays unset
                                // and the issuer comes from the OBU id.
                                if (StringUtils.isNotBlank(detail.getCardId()) && !detail.getCardId().equals("0")) {
                                    info.setCardId(detail.getCardId());
                                }
                                info.setDiscountFee(record.getDiscountFee());
                                info.setFee(record.getFee());
                                info.setHadCreateSendFile(HadCreateSendFileEnum.HAD_CREATE.getCode());
                                info.setInsertTime(insertTime);
                                info.setListNo(record.getId());
                                info.setMediaType(detail.getMediaType());
                                // A non-numeric message id throws and fails the whole version.
                                info.setMessageId(Long.valueOf(res.getMessageid()));
                                info.setObuId(detail.getObuId());
                                info.setOrgId(orgCode);
                                info.setPayFee(record.getPayFee());
                                info.setProvinceId(detail.getId());
                                info.setEnstationName(detail.getEnstationName());
                                info.setExstationName(detail.getExstationName());
                                info.setEntime(StringUtils.isBlank(detail.getEntime()) ? null : DateUtil.stringToDate(detail.getEntime(), DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS));
                                info.setExtime(StringUtils.isBlank(detail.getExtime()) ? null : DateUtil.stringToDate(detail.getExtime(), DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS));
                                info.setBackup1(detail.getBackup1());
                                info.setBackup2(detail.getBackup2());
                                // The issuer code is two characters: indexes 10 and 11 of the card
                                // id, or indexes 6 and 7 of the OBU id. A card id whose 11th and
                                // 12th characters are "49" maps to issuer 49, and a shorter id
                                // throws, failing the version.
                                info.setPayOrgId(StringUtils.isNotBlank(detail.getCardId()) && !detail.getCardId().equals("0") ? detail.getCardId().substring(10, 12) : detail.getObuId().substring(6, 8));
                                // Records the request file name even in local-zip mode, where that
                                // file was never written.
                                info.setReqFileName(reqFileName);
                                info.setServiceType(record.getServiceType());
                                info.setTradeType(record.getTradeType());
                                info.setTransTime(DateUtil.stringToDate(record.getTransTime(), DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS));
                                info.setVehicleId(detail.getVehicleId());
                                info.setVersion(version);
                                deductionInfos.add(info);
                            });

                        }
                    }
                }
            }
            //2.清分数据分割
            Map<String, List<DeductionTransactionInfo>> map = groupByData(deductionInfos);

            // Issuers that appear in the data but are not configured also get packages, for this
            // version and, through the shared set, for later ones.
            if (!map.isEmpty()) {
                payOrgSet.addAll(map.keySet());
            }
            // Removed again because the downloaded data may contain these codes.
            payOrgSet.remove(psbcCardCode);
            payOrgSet.remove(SPECIAL_ORG_CODE);
            // Rows are only collected here and saved together after the loop.
            List<SendPayOrgMonitor> monitorList = new ArrayList<>(payOrgSet.size());
            for (String payOrgCode : payOrgSet) {
                // Null when the issuer had no records in this version.
                List<DeductionTransactionInfo> payorglist = map.get(payOrgCode);
                //防止脏数据
                List<SendPayOrgMonitor> hadMonitor = sendPayOrgMonitorService.findByCondition(payOrgCode, version, SendPayOrgMonitor.SendFileTypeEnum.DEDUCTION_TRANSACTION_DOWNLOAD.getCode());
                // An issuer that already has a row for this version is skipped while the others
                // continue, so rerunning a version only fills in the missing issuers.
                if (CollectionUtils.isNotEmpty(hadMonitor)) {
                    XxlJobLogger.log("版本号:{0}，已经生成，不能重复生成", version);
                    continue;
                }
                // Null for an issuer without records, which makes mapSize 0 so that only the empty
                // package is written.
                Map<String, List<DeductionTransactionInfo>> provinceIdMap = CollectionUtils.isEmpty(payorglist) ? null : groupByDataProvinceId(payorglist);
                // Names of the JSON files written for this issuer; the zip and the cleanup both
                // use this list.
                List<String> jsonList = new ArrayList<String>(16);
                //发送文件名称
                String zipFileName = "ETCTS_SUM_RES_" + payOrgCode + "_" + version + ".zip";
                //49发行方json文件夹名称
                String jsonsPackageFileName = "ETCTS_SUM_RES_" + payOrgCode + "_" + version;
                //49发行方json文件夹路径
                String jsonsPackageUrl = jsonZipDir + File.separator + jsonsPackageFileName;
                //创建49发行方json文件夹
                if (payOrgCode.equals("49")) {
                    // Issuer 49 gets its own folder, which is zipped as a whole. The JSON for
                    // other issuers goes straight into jsonZipDir and is zipped by name.
                    File jsonsPackageFile = new File(jsonsPackageUrl);
                    if (!jsonsPackageFile.exists()) {
                        //不存在则创建
                        jsonsPackageFile.mkdir();
                    }
                }

                //发送文件路径
                String zipUrl = jsonZipDir + File.separator + zipFileName;
                try {
                    // Filled in only after the zip is written, so a failure leaves no row for this
                    // issuer.
                    SendPayOrgMonitor sendPayOrgMonitor = new SendPayOrgMonitor();
                    //如果集合大小大于最大MAXJSONFILESIZE，则分割
                    int chunkSize = MAXJSONFILESIZE;
                    List<String> provinceIdList = provinceIdMap == null ? null : new ArrayList<>(provinceIdMap.keySet());
                    int mapSize = CollectionUtils.isEmpty(provinceIdList) ? 0 : provinceIdList.size();
                    // The file is split by provinceId groups, not by records. For example, 2500
                    // ids give slices [0,1000), [1000,2000) and [2000,2500), with chunkSize 500 on
                    // the last. Each JSON file holds at most MAXJSONFILESIZE details, and each
                    // detail may carry several records.
                    for (int i = 0; i < mapSize; i += MAXJSONFILESIZE) {
                        if (i + MAXJSONFILESIZE > mapSize) {
                            //最后不足MAXJSONFILESIZE条时取剩余条数
                            chunkSize = mapSize - i;
                        }
                        List<String> newIdList = provinceIdList.subList(i, i + chunkSize);
                        ORG_DEDUCTION_HEAD head = new ORG_DEDUCTION_HEAD();
                        // Count is the number of provinceId details in this file, not the number
                        // of records.
                        head.setCount(newIdList.size());
                        // Sum of fees across all details in this file.
                        Long amount = 0L;
                        List<ORG_DEDUCTION_DETAIL> detailList = new ArrayList<>(newIdList.size());
                        for (String provinceId : newIdList) {
                            List<DeductionTransactionInfo> newList = provinceIdMap.get(provinceId);
                            // Sum of the fees of every record in the provinceId group.
                            Long fee = newList.stream().mapToLong(DeductionTransactionInfo::getFee).summaryStatistics().getSum();
                            amount += fee;
                            ORG_DEDUCTION_DETAIL detail = new ORG_DEDUCTION_DETAIL();
                            // The detail-level fields are taken from the first record of the
                            // group.
                            detail.setCardId(newList.get(0).getCardId());
                            detail.setFee(fee);
                            detail.setId(provinceId);
                            detail.setMediaType(newList.get(0).getMediaType());
                            detail.setObuId(newList.get(0).getObuId());
                            detail.setVehicleId(newList.get(0).getVehicleId());

                            detail.setEnstationName(newList.get(0).getEnstationName());
                            detail.setExstationName(newList.get(0).getExstationName());
                            // Times are output with FORMAT_YYYY_MM_DD_HH_MM_SS, not the
                            // FORMAT_YYYY_MM_DDTHH_MM_SS pattern they were parsed with.
                            detail.setEntime(newList.get(0).getEntime() == null ? null : DateUtil.format(newList.get(0).getEntime(), DateUtil.FORMAT_YYYY_MM_DD_HH_MM_SS));
                            detail.setExtime(newList.get(0).getExtime() == null ? null : DateUtil.format(newList.get(0).getExtime(), DateUtil.FORMAT_YYYY_MM_DD_HH_MM_SS));
                            detail.setBackup1(newList.get(0).getBackup1());
                            detail.setBackup2(newList.get(0).getBackup2());
                            detail.setServiceType(newList.get(0).getServiceType());

                            // One output record per stored row, with the stored list number as its
                            // id.
                            List<ORG_DEDUCTION_DETAIL_RECORD> records = new ArrayList<>(newList.size());
                            for (DeductionTransactionInfo info : newList) {
                                ORG_DEDUCTION_DETAIL_RECORD detailRecord = new ORG_DEDUCTION_DETAIL_RECORD();
                                detailRecord.setId(info.getListNo());
                                detailRecord.setDiscountFee(info.getDiscountFee());
                                detailRecord.setPayFee(info.getPayFee());
                                detailRecord.setServiceType(info.getServiceType());
                                detailRecord.setTradeType(info.getTradeType());
                                detailRecord.setTransTime(DateUtil.format(info.getTransTime(), DateUtil.FORMAT_YYYY_MM_DD_HH_MM_SS));
                                detailRecord.setFee(info.getFee());
                                records.add(detailRecord);
                            }
                            detail.setTransactionRecord(records);
                            detailList.add(detail);

                        }
                        // Each JSON file gets its own message id, so an issuer with 2500
                        // provinceIds gets three ids.
                        String messageId = ruleService.generateMessageId(payOrgCode);
                        head.setOrgid(payOrgCode);
                        head.setMessageid(messageId);
                        head.setAmount(amount);
                        head.setTransaction(detailList);
                        // For issuer 49, message id M and version V the name is 49_M_V.json.
                        String jsonFileName = payOrgCode + "_" + messageId + "_" + version + ".json";
                        String jsonUrl = jsonZipDir + File.separator + jsonFileName;
                        if (payOrgCode.equals("49")) {
                            jsonUrl = jsonsPackageUrl + File.separator + jsonFileName;
                        }
                        File jsonFile = new File(jsonUrl);
                        JsonUtils.writeValue(jsonFile, head);
                        // Only the name is kept; for issuers other than 49, zipFiles resolves it
                        // against jsonZipDir.
                        jsonList.add(jsonFileName);
                        XxlJobLogger.log("生成json文件所在路径：{0}", jsonUrl);
                    }
                    Integer isEmptyFile = SendPayOrgMonitor.IsEmptyFileEnum.NOT.getCode();
                    //如果是空列表则生成空文件压缩包
                    if (jsonList.isEmpty()) {
                        // No JSON was written, meaning no records for this issuer, so the package
                        // is marked empty.
                        isEmptyFile = SendPayOrgMonitor.IsEmptyFileEnum.YES.getCode();
                        // Uses message id 0 in the name, the same token that the download side
                        // reads as an empty package.
                        String jsonFileName = payOrgCode + "_0_" + version + ".json";
                        String jsonUrl = jsonZipDir + File.separator + jsonFileName;
                        if (payOrgCode.equals("49")) {
                            jsonUrl = jsonsPackageUrl + File.separator + jsonFileName;
                        }
                        File jsonFile = new File(jsonUrl);
                        //49发行方空文件字段
                        if (payOrgCode.equals("49")) {
                            // Issuer 49's empty file is an object with zero-valued header fields
                            // and an empty transaction list; other issuers get an empty string
                            // passed to JsonUtils.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("orgid", "49");
                            jsonObject.put("messageid", "0");
                            jsonObject.put("count", "0");
                            jsonObject.put("amount", "0");
                            jsonObject.put("transaction", new ArrayList<>());
                            JsonUtils.writeValue(jsonFile, jsonObject);
                        } else {
                            //非49发行方空文件字段
                            JsonUtils.writeValue(jsonFile, "");
                        }
                        jsonList.add(jsonFileName);
                    }

                    //生成zip压缩包
                    File zipFile = new File(zipUrl);
                    //49发行方压缩整个文件夹
                    if (payOrgCode.equals("49")) {
                        // Zips the whole issuer-49 folder under the folder's name.
                        ZipMultiFile.fileToZip(jsonsPackageUrl, jsonsPackageFileName, zipUrl);
                    } else {
                        // Zips the listed names, each resolved against jsonZipDir and a separator.
                        ZipMultiFile.zipFiles(jsonList.toArray(new String[jsonList.size()]), zipFile, jsonZipDir + File.separator);
                    }
                    sendPayOrgMonitor.setInsertTime(new Date());
                    sendPayOrgMonitor.setVersion(version);
                    sendPayOrgMonitor.setPayOrgid(payOrgCode);
                    sendPayOrgMonitor.setSendFileName(zipFileName);
                    sendPayOrgMonitor.setSendFilePath(zipUrl);
                    sendPayOrgMonitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.DEDUCTION_TRANSACTION_DOWNLOAD.getCode());
                    // Every new row starts as NOT_SEND.
                    sendPayOrgMonitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
                    sendPayOrgMonitor.setIsEmptyFile(isEmptyFile);
                    // Null for an issuer that got an empty package.
                    sendPayOrgMonitor.setDeductionTransactionInfos(payorglist);
                    monitorList.add(sendPayOrgMonitor);
                    XxlJobLogger.log("生成zip文件所在路径：{0},isEmptyFile:{1}", zipUrl, isEmptyFile);
                } catch (Exception e) {
                    // On failure only this issuer's zip and JSON are deleted. The method then
                    // returns before the save, so no rows are stored for this version, although
                    // zips already written for other issuers stay on disk.
                    log.error("生成zip文件发生异常,orgId：{},version:{},error:{}", payOrgCode, version, e);
                    XxlJobLogger.log("生成zip文件发生异常,orgId：{0},version:{1},error:{2}", payOrgCode, version, e.getMessage());
                    //删除zip文件及所有json文件
                    FileUtil.deleteFile(zipUrl);
                    if (payOrgCode.equals("49")) {
                        FileUtil.deleteFile(jsonsPackageUrl);
                    } else {
                        for (String jsonFileName : jsonList) {
                            FileUtil.deleteFile(jsonZipDir + File.separator + jsonFileName);
                        }
                    }
                    // Returning here still runs the inner finally and then the outer finally,
                    // which remove the request file and the unzipped files.
                    return false;
                } finally {
                    //删除49发行方json文件夹或生成的json文件
                    if (payOrgCode.equals("49")) {
                        // Runs on success as well, since the JSON is no longer needed once it is
                        // inside the zip.
                        FileUtil.deleteFile(jsonsPackageUrl);
                    } else {
                        for (String jsonFileName : jsonList) {
                            FileUtil.deleteFile(jsonZipDir + File.separator + jsonFileName);
                        }
                    }
                }
            }

            // The only place where rows are saved; it is reached only when every issuer either
            // succeeded or already had a row.
            sendPayOrgMonitorService.saveDeductionTransactionMonitor(monitorList);
        } catch (Exception e) {
            // Covers failures in download, parsing and grouping. It deletes the downloaded zip,
            // the unzip folder and any same-named files under jsonZipDir.
            log.error("请求清分生成zip发生异常,version:{},error:{}", version, e);
            XxlJobLogger.log("请求清分生成zip发生异常,version:{0},error:{1}", version, e.getMessage());
            FileUtil.deleteFile(zipFilePath);
            FileUtil.deleteFile(upzipPath);
            for (File file : jsonfileList) {
                // Deletes by file name under jsonZipDir, not at the path the file was unzipped to.
                FileUtil.deleteFile(jsonZipDir + File.separator + file.getName());
            }
            return false;
        } finally {
            // Runs on every path, including the early returns after a bad status, an MD5 mismatch
            // or an empty zip.
            FileUtil.deleteFile(reqJsonUrl);
            FileUtil.deleteFile(upzipPath);
            for (File file : jsonfileList) {
                FileUtil.deleteFile(jsonZipDir + File.separator + file.getName());
            }
        }
        return true;
    }

    private Map<String, List<DeductionTransactionInfo>> groupByData(List<DeductionTransactionInfo> list) {
        // Groups the rows by the two-character issuer code derived from the card or OBU id.
        return list.stream().collect(Collectors.groupingBy(info -> info.getPayOrgId()));
    }

    private Map<String, List<DeductionTransactionInfo>> groupByDataProvinceId(List<DeductionTransactionInfo> list) {
        // Groups one issuer's rows by detail id; a null provinceId makes groupingBy throw and
        // fails the version.
        return list.stream().collect(Collectors.groupingBy(info -> info.getProvinceId()));
    }

    private String getNextVersion(String version) {
        // With no stored version the run starts from today's date followed by FIRST_HHMM, so
        // yyyyMMdd plus 0155.
        if (StringUtils.isBlank(version)) {
            Date now = new Date();
            String dateStr = DateUtil.format(now, DateUtil.FORMAT_YYYYMMDD);
            return new StringBuilder(dateStr).append(FIRST_HHMM).toString();
        } else {
            // Parses the previous version, passes SPEN_TIME_HOUR and flag 3 to DateUtil.addDay,
            // and formats the result back to yyyyMMddHHmm.
            Date versionDate = DateUtil.stringToDate(version, DateUtil.FORMAT_YYYYMMDDHHMM);
            Date nextVersionDate = DateUtil.addDay(versionDate, SPEN_TIME_HOUR, (short) 3);
            return DateUtil.format(nextVersionDate, DateUtil.FORMAT_YYYYMMDDHHMM);
        }
    }

    /**
     * Standalone entry point that writes an empty list as JSON to a fixed local path; neither
     * execute nor doBusiness reaches it.
     */
    public static void main(String[] args) {
        File file = new File("D:\\usr\\test.txt");
        List<Object> list = new ArrayList<>();
        JsonUtils.writeValue(file, list);
        System.out.println();
    }
}
