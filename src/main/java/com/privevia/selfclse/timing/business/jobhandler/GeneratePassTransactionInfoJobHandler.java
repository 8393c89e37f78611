/*
 * Runs as a scheduled job that fetches pass transaction packages from the clearing API, one
 * version at a time, and repackages them as one zip per payment org. execute picks the versions to
 * process. With no parameter it resumes after the last recorded version and goes up to the current
 * minute; a parameter names a single version instead. It calls doBusiness for each version and
 * stops at the first failure. doBusiness writes a request JSON, downloads and MD5-checks the zip,
 * and reads its JSON files into PassTransactionInfo records grouped by pay org code. It then
 * writes chunked JSON files, zips them per org and saves one SendPayOrgMonitor per org. The pay
 * org set built in execute is shared across all versions of a run and grows with every org code
 * found in the data.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.persistense.beans.PassTransactionInfo;
import com.privevia.selfclse.persistense.beans.SelfPayOrgInfo;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor;
import com.privevia.selfclse.persistense.common.enums.HadCreateSendFileEnum;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.service.RuleService;
import com.privevia.selfclse.persistense.service.SelfPayOrgInfoService;
import com.privevia.selfclse.persistense.service.SendPayOrgMonitorService;
import com.privevia.selfclse.timing.business.dto.ETCTS_AD_REQ;
import com.privevia.selfclse.timing.business.dto.ORG_CONSUMPTION_DETAIL;
import com.privevia.selfclse.timing.business.dto.ORG_CONSUMPTION_HEAD;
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

/**
 * 通行交易信息
 */
@JobHander(value = "generatePassTransactionInfoJobHandler")
@Component
public class GeneratePassTransactionInfoJobHandler extends IJobHandler {
    private static final Logger log = LoggerFactory.getLogger(GeneratePassTransactionInfoJobHandler.class);

    // 每个json文件的通行交易数量
    private final static int MAXJSONFILESIZE = 10000;
    /**
     * Step that getNextVersion passes to DateUtil.addDay to advance a version.
     */
    private Long SPEN_TIME_MINUTE = 5L;

    /**
     * Working directory for every file the job writes: the request JSON, the downloaded zip and
     * its extracted files, the per-org JSON files and the output zips.
     */
    @Value("${local.jsonZipDir}")
    private String jsonZipDir;

    @Value("${clse.bankapi.download.url}")
    private String downloadUrl;

    /**
     * Own org code, used only in the request file name.
     */
    @Value("${clse.self.orgCode}")
    private String orgCode;

    /**
     * Authorization value sent with each download request.
     */
    @Value("${clse.bankapi.auth}")
    private String confAuth;

    /**
     * This code is removed from the default pay org set and used as the second filter when looking
     * up the last recorded version.
     */
    @Value("${clse.psbc.cardCode}")
    private String psbcCardCode;

    /**
     * Supplies a new message id for each JSON chunk written for an org.
     */
    @Autowired
    private RuleService ruleService;
    /**
     * Looks up the last version, detects already generated org packages and saves the new
     * monitors.
     */
    @Autowired
    private SendPayOrgMonitorService sendPayOrgMonitorService;
    /**
     * Supplies the base list of pay orgs that get a package for every version.
     */
    @Autowired
    private SelfPayOrgInfoService selfPayOrgInfoService;

    /**
     * Returns SUCCESS when every processed version succeeded, including the case where no version
     * slot was due yet. It returns FAIL as soon as one version fails, and later versions are not
     * tried in this run.
     */
    @Override
    public ReturnT<String> execute(String... params) throws Exception {
        XxlJobLogger.log(">>>>>>>>start");
        Date now = new Date();
        String currenVersion = "";
        XxlJobLogger.log(">>>>>>>>params:{0},now:{1}", params, now);
        boolean isBusiness = true;
        // Any first parameter is taken as an explicit version and switches off the resume loop;
        // further parameters are ignored.
        if (params != null && params.length > 0) {
            currenVersion = params[0];
            isBusiness = false;
        }
        // 获取最后成功生成文件的版本号
        String maxVersion = sendPayOrgMonitorService.findMaxVersion(SendPayOrgMonitor.SendFileTypeEnum.PASS_TRANSACTION_DOWNLOAD.getCode(), psbcCardCode);
        List<SelfPayOrgInfo> payOrgList = selfPayOrgInfoService.getAllList();
        // Every known pay org starts in the set, so orgs without transactions in a version still
        // get an empty package.
        Set<String> payOrgSet = payOrgList.stream().map(SelfPayOrgInfo::getCode).collect(Collectors.toSet());
        // 剔除psbcCardCode对应的机构
        payOrgSet.remove(psbcCardCode);
        boolean isContinue = true;
        // With no parameter the job resumes after the last recorded version. A parameter runs only
        // that one version. A failed version fails the job.
        if (isBusiness) {
            // With no recorded version, getNextVersion starts at the top of the current hour, so
            // the loop catches up from there.
            currenVersion = getNextVersion(maxVersion);
            // Each pass compares the start time, formatted as yyyyMMddHHmm and read as a number,
            // with the candidate version. Because these digits compare like the times they spell,
            // a job started at 14:07 processes slots up to 14:05 and stops before 14:10. The loop
            // also ends when doBusiness returns false.
            while (isContinue) {
                // 最大查到当前时间前几分钟；
                // 每隔5分钟
                if (Long.valueOf(DateUtil.format(now, DateUtil.FORMAT_YYYYMMDDHHMM)).compareTo(Long.valueOf(currenVersion)) >= 0) {// 当前时间大于等于当前版本号，可继续
                    XxlJobLogger.log(">>>>>>>>currenVersion:{0}", currenVersion);
                    isContinue = doBusiness(currenVersion, payOrgSet);
                    currenVersion = getNextVersion(currenVersion);
                } else {
                    break;
                }
            }
        } else {
            // A version given as a parameter runs whether or not it lies in the future or was
            // processed before; orgs already recorded are still skipped inside doBusiness.
            isContinue = doBusiness(currenVersion, payOrgSet);
        }
        XxlJobLogger.log(">>>>>>>>end");
        return isContinue ? ReturnT.SUCCESS : ReturnT.FAIL;
    }

    /**
     * Returns true when the version's org packages were built and saved. Returns false on a bad
     * status, hash mismatch, empty zip, per-org file error or any exception. The paths and file
     * list are declared before the try so the catch and finally blocks can delete whatever was
     * created.
     */
    private boolean doBusiness(String version, Set<String> payOrgSet) {
        String zipFilePath = "";
        String upzipPath = "";
        String reqJsonUrl = "";
        List<File> jsonfileList = new ArrayList<>();
        try {
            ETCTS_AD_REQ req = new ETCTS_AD_REQ();
            req.setVersion(version);

            // 生成请求文件
            String reqFileName = "ETCTS_AD_REQ_" + orgCode + "_" + version + ".json";
            reqJsonUrl = jsonZipDir + File.separator + reqFileName;
            File reqJsonFile = new File(reqJsonUrl);
            // The request body carries only the version; the outer finally removes this file.
            JsonUtils.writeValue(reqJsonFile, req);
            // 调用清分接口生成
            ClseHttpFileReponse clseHttpFileReponse = ClseHttpRequestUtil.sendReqFile(downloadUrl, reqJsonUrl, confAuth);
            // Status 711 enters the same path but skips the download, so jsonfileList stays empty
            // and every org in payOrgSet gets an empty package for this version. Any other status
            // fails the version.
            if (clseHttpFileReponse.getStatusCode().equals(200) || clseHttpFileReponse.getStatusCode().equals(711)) {
                if (clseHttpFileReponse.getStatusCode().equals(200)) {
                    // 成功
                    zipFilePath = jsonZipDir + File.separator + clseHttpFileReponse.getFileName();
                    byte[] fileByte = clseHttpFileReponse.getFileByte();
                    // 存储zip文件
                    ZipMultiFile.convertFile(fileByte, zipFilePath);
                    // MD5加密文件,与返回参数中的字符串比较
                    byte[] buff = FileUtils.getContent(zipFilePath);
                    String orginaltoMD5 = "";
                    try {
                        orginaltoMD5 = MD5Util.encodeMD5Hex(buff);
                    } catch (Exception e1) {
                        XxlJobLogger.log("文件名参数:[{0}],MD5加密异常", zipFilePath);
                    }
                    // The response hash is upper-cased before comparing, so it matches only when
                    // encodeMD5Hex yields upper-case hex. If hashing threw, the default left in
                    // orginaltoMD5 is compared instead.
                    if (!clseHttpFileReponse.getBinfileMd5().toUpperCase().equals(orginaltoMD5)) {
                        XxlJobLogger.log("调用清分api下载通行交易数据失败，上传MD5：{0}，文件流MD5：{1}", clseHttpFileReponse.getBinfileMd5(), orginaltoMD5);
                        return false;
                    }

                    jsonfileList = ZipMultiFile.unzip(new File(zipFilePath), null);
                    if (CollectionUtils.isEmpty(jsonfileList)) {
                        XxlJobLogger.log("版本号：{0}，ZIP压缩包没有JSON文件", version);
                        return false;
                    }
                    // The extraction directory is taken as the zip path up to the first dot of its
                    // file name. It is deleted in both the catch and the finally.
                    upzipPath = zipFilePath.substring(0, zipFilePath.indexOf(".", zipFilePath.lastIndexOf(File.separator)));
                }
                List<PassTransactionInfo> passInfos = new ArrayList<>();
                Date insertTime = new Date();
                for (File file : jsonfileList) {
                    String jsonFileName = file.getName();
                    // 拆包，文件名第二段为报文标识，为0表示空包
                    String messageId = jsonFileName.split("_")[1];
                    if (messageId.equals("0")) {
                        XxlJobLogger.log("版本号:{0}，返回空包", version);
                        continue;
                    }
                    String jsonFilePath = file.getParent() + File.separator + jsonFileName;
                    ORG_CONSUMPTION_HEAD res = JsonUtils.readValue(new File(jsonFilePath), ORG_CONSUMPTION_HEAD.class);
                    // A file that reads to null adds nothing. A non-null head must carry a
                    // transaction list and a numeric message id, or this loop throws and fails the
                    // version.
                    if (res != null) {
                        List<ORG_CONSUMPTION_DETAIL> detailList = res.getTransaction();
                        for (ORG_CONSUMPTION_DETAIL detail : detailList) {
                            PassTransactionInfo info = new PassTransactionInfo();
                            // A card id of "0" is handled like a blank one: cardId stays unset and
                            // the org code comes from the OBU id below.
                            if (StringUtils.isNotBlank(detail.getEtcCardId()) && !detail.getEtcCardId().equals("0")) {
                                info.setCardId(detail.getEtcCardId());
                            }
                            info.setDescription(detail.getDescription());
                            info.setDiscountFee(detail.getDiscountFee());
                            info.setFee(detail.getFee());
                            // Records are marked as already having a send file, since the per-org
                            // zip for them is built later in this same call.
                            info.setHadCreateSendFile(HadCreateSendFileEnum.HAD_CREATE.getCode());
                            // One insert time is shared by every record of this version.
                            info.setInsertTime(insertTime);
                            info.setListNo(detail.getId());
                            info.setMediaType(detail.getMediaType());
                            info.setMessageid(Long.valueOf(res.getMessageid()));
                            info.setObuId(detail.getObuId());
                            info.setPassId(detail.getPassId());
                            info.setPayFee(detail.getPayFee());
                            if (StringUtils.isNotBlank(detail.getEtcCardId()) && !detail.getEtcCardId().equals("0")) {
                                // The pay org code is the two characters at indexes 10 and 11 of
                                // the card id. A card id shorter than 12 characters throws and
                                // fails the whole version, as does an OBU id shorter than 8 in the
                                // else branch.
                                info.setPayOrgId(detail.getEtcCardId().substring(10, 12));
                            } else {
                                // 若卡号为空，取obuId第7-8位作为支付机构代码
                                info.setPayOrgId(detail.getObuId().substring(6, 8));
                            }
                            // Every record keeps the name of the downloaded zip it came from.
                            info.setReqFileName(clseHttpFileReponse.getFileName());
                            info.setServiceType(detail.getServiceType());
                            info.setTradeType(detail.getTradeType());
                            // Transaction time is read in the T-separated form and written back
                            // with a space separator when the org file is built.
                            info.setTransTime(DateUtil.stringToDate(detail.getTransTime(), DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS));
                            info.setVehicleId(detail.getVehicleId());
                            info.setVehicleType(detail.getVehicleType());
                            info.setVersion(version);
                            passInfos.add(info);
                        }
                    }
                }
                // 按支付机构代码分组
                Map<String, List<PassTransactionInfo>> map = groupByData(passInfos);
                // Org codes found in the data are merged into the shared set, so an org outside
                // the base list, even the excluded card code, gets its own package. It also stays
                // in the set for later versions of the same run.
                if (!map.isEmpty()) {
                    payOrgSet.addAll(map.keySet());
                }
                List<SendPayOrgMonitor> monitorList = new ArrayList<>(payOrgSet.size());
                for (String payOrgCode : payOrgSet) {
                    // list is null for an org with no records in this version. listSize then
                    // becomes 0, no chunk is written and the org receives an empty package.
                    List<PassTransactionInfo> list = map.get(payOrgCode);
                    SendPayOrgMonitor sendPayOrgMonitor;
                    // 判断是不是存在
                    List<SendPayOrgMonitor> hadMonitor = sendPayOrgMonitorService.findByCondition(payOrgCode, version, SendPayOrgMonitor.SendFileTypeEnum.PASS_TRANSACTION_DOWNLOAD.getCode());
                    // A monitor already recorded for this org, version and type skips the org
                    // without failing, so rerunning a version only fills in the missing orgs.
                    if (CollectionUtils.isNotEmpty(hadMonitor)) {
                        XxlJobLogger.log("版本号:{0}，已经生成，不能重复生成", version);
                        continue;
                    }

                    List<String> jsonList = new ArrayList<>(16);
                    // 生成下载文件名为，ETCTS_AD_RES_支付机构代码_version.zip
                    String zipFileName = "ETCTS_AD_RES_" + payOrgCode + "_" + version + ".zip";
                    String zipUrl = jsonZipDir + File.separator + zipFileName;
                    try {
                        sendPayOrgMonitor = new SendPayOrgMonitor();
                        // 每提取1W条数据生成一个json
                        // 生成通用json请求包
                        // 1.判断，每多少条生成一个json文件
                        int chunkSize = MAXJSONFILESIZE;
                        int listSize = CollectionUtils.isEmpty(list) ? 0 : list.size();
                        for (int i = 0; i < listSize; i += MAXJSONFILESIZE) {
                            if (i + MAXJSONFILESIZE > listSize) {
                                chunkSize = listSize - i;
                            }
                            List<PassTransactionInfo> newList = list.subList(i, i + chunkSize);
                            ORG_CONSUMPTION_HEAD head = new ORG_CONSUMPTION_HEAD();
                            head.setCount(newList.size());
                            // The header amount is the fee total of this chunk only, and count is
                            // the chunk's size.
                            Long fee = newList.stream().mapToLong(PassTransactionInfo::getFee).summaryStatistics().getSum();
                            List<ORG_CONSUMPTION_DETAIL> detailList = new ArrayList<>();
                            for (PassTransactionInfo info : newList) {
                                ORG_CONSUMPTION_DETAIL detail = new ORG_CONSUMPTION_DETAIL();
                                detail.setDescription(info.getDescription());
                                detail.setDiscountFee(info.getDiscountFee());
                                detail.setEtcCardId(info.getCardId());
                                detail.setFee(info.getFee());
                                detail.setId(info.getListNo());
                                detail.setMediaType(info.getMediaType());
                                detail.setObuId(info.getObuId());
                                detail.setPassId(info.getPassId());
                                detail.setPayFee(info.getPayFee());
                                detail.setServiceType(info.getServiceType());
                                detail.setTradeType(info.getTradeType());
                                detail.setTransTime(DateUtil.format(info.getTransTime(), DateUtil.FORMAT_YYYY_MM_DD_HH_MM_SS));
                                detail.setVehicleId(info.getVehicleId());
                                detail.setVehicleType(info.getVehicleType());
                                detailList.add(detail);
                            }

                            // 报文标识
                            String messageId = ruleService.generateMessageId(payOrgCode);
                            head.setOrgid(payOrgCode);
                            head.setMessageid(messageId);
                            head.setAmount(fee);
                            head.setTransaction(detailList);

                            String jsonFileName = payOrgCode + "_" + messageId + "_" + version + ".json";
                            String jsonUrl = jsonZipDir + File.separator + jsonFileName;
                            File jsonFile = new File(jsonUrl);
                            JsonUtils.writeValue(jsonFile, head);
                            jsonList.add(jsonFileName);
                            XxlJobLogger.log("生成json文件所在路径：{0}", jsonUrl);
                        }
                        Integer isEmptyFile = SendPayOrgMonitor.IsEmptyFileEnum.NOT.getCode();
                        // An org with no records gets a file whose message id is "0". That is the
                        // same marker the download side treats as an empty package (messageId "0" above).
                        if (jsonList.isEmpty()) {// 空包
                            isEmptyFile = SendPayOrgMonitor.IsEmptyFileEnum.YES.getCode();
                            String jsonFileName = payOrgCode + "_0_" + version + ".json";
                            String jsonUrl = jsonZipDir + "/" + jsonFileName;
                            File jsonFile = new File(jsonUrl);
                            JsonUtils.writeValue(jsonFile, "");
                            jsonList.add(jsonFileName);
                        }
                        // 压缩zip包
                        File zipFile = new File(zipUrl);
                        // Files are zipped by name relative to jsonZipDir. The finally below
                        // deletes the JSON files whether zipping succeeds or not, while the zip
                        // itself is kept.
                        ZipMultiFile.zipFiles(jsonList.toArray(new String[jsonList.size()]), zipFile, jsonZipDir + File.separator);
                        sendPayOrgMonitor.setInsertTime(new Date());
                        sendPayOrgMonitor.setVersion(version);
                        sendPayOrgMonitor.setPayOrgid(payOrgCode);
                        sendPayOrgMonitor.setSendFileName(zipFileName);
                        sendPayOrgMonitor.setSendFilePath(zipUrl);
                        sendPayOrgMonitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.PASS_TRANSACTION_DOWNLOAD.getCode());
                        sendPayOrgMonitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
                        sendPayOrgMonitor.setIsEmptyFile(isEmptyFile);
                        // For an org with no records this stores null.
                        sendPayOrgMonitor.setPassTransactionInfos(list);
                        monitorList.add(sendPayOrgMonitor);
                        XxlJobLogger.log("生成zip文件所在路径：{0},isEmptyFile:{1}", zipUrl, isEmptyFile);
                    } catch (Exception e) {
                        // A failure for one org deletes that org's zip and JSON files and fails
                        // the whole version. Monitors already built for earlier orgs in
                        // monitorList are then not saved.
                        e.printStackTrace();
                        XxlJobLogger.log("生成zip文件发生异常,orgId：{0},version:{1},error:{2}", payOrgCode, version, e.getMessage());
                        // 生成失败删除zip及json文件
                        FileUtil.deleteFile(zipUrl);
                        for (String jsonFileName : jsonList) {
                            FileUtil.deleteFile(jsonZipDir + File.separator + jsonFileName);
                        }
                        return false;
                    } finally {
                        // 删除json文件
                        for (String jsonFileName : jsonList) {
                            FileUtil.deleteFile(jsonZipDir + File.separator + jsonFileName);
                        }
                    }
                }

                // The monitors for all orgs of the version are saved together, only after every
                // org's zip was built.
                sendPayOrgMonitorService.savePassTransactionMonitor(monitorList);
            } else {
                XxlJobLogger.log("调用清分api下载通行交易数据失败，version:{0},clseHttpFileReponse：{1}", version, clseHttpFileReponse);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            XxlJobLogger.log("请求清分生成zip发生异常,version:{0},error:{1}", version, e.getMessage());
            // Unlike the success path, an exception also removes the downloaded zip.
            FileUtil.deleteFile(zipFilePath);
            FileUtil.deleteFile(upzipPath);
            for (File file : jsonfileList) {
                FileUtil.deleteFile(jsonZipDir + File.separator + file.getName());
            }
            return false;
        } finally {
            // Runs after every return in the try, including the early false returns. It removes
            // the request file, the extraction directory and the extracted files; the downloaded
            // zip remains after a successful run.
            FileUtil.deleteFile(reqJsonUrl);
            FileUtil.deleteFile(upzipPath);
            for (File file : jsonfileList) {
                FileUtil.deleteFile(jsonZipDir + File.separator + file.getName());
            }
        }
        return true;
    }

    /**
     * 使用java8的新特性来进行分组（按支付机构代码分组）
     */
    private Map<String, List<PassTransactionInfo>> groupByData(List<PassTransactionInfo> list) {
        // Every record already has a pay org id from its card or OBU id, which groupingBy needs
        // because it rejects null keys. Each group keeps the order in which records were read.
        return list.stream().collect(Collectors.groupingBy(PassTransactionInfo::getPayOrgId));
    }

    /**
     * 当前版本号加 5分钟
     */
    private String getNextVersion(String version) {
        // Without a previous version the sequence starts at minute 00 of the current hour; at
        // 14:37, for example, it returns the 14:00 slot.
        if (StringUtils.isBlank(version)) {
            // 从最小值开始
            Date now = new Date();
            String dateStr = DateUtil.format(now, DateUtil.FORMAT_YYYYMMDDHH);
            return dateStr + "00";
        }
        Date versionDate = DateUtil.stringToDate(version, DateUtil.FORMAT_YYYYMMDDHHMM);
        // Parses the version as yyyyMMddHHmm and advances it by SPEN_TIME_MINUTE through
        // DateUtil.addDay with mode value 4. The result is formatted the same way, so execute can
        // compare it numerically with the current time.
        Date nextVersionDate = DateUtil.addDay(versionDate, SPEN_TIME_MINUTE.intValue(), (short) 4);
        return DateUtil.format(nextVersionDate, DateUtil.FORMAT_YYYYMMDDHHMM);
    }
}
