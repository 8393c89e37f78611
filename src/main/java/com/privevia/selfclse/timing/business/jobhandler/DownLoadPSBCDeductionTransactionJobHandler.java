/*
 * Downloads PSBC deduction transaction data from the clearing API in time-based versions and
 * stores it with a send monitor record. execute works out which versions are due, either from the
 * highest version already stored or from a version given as the first job parameter. It calls
 * doBusiness for each due version in order until one fails. doBusiness writes a request JSON file,
 * sends it, checks and unzips the returned archive, maps each transaction record to a
 * DeductionTransactionInfo, keeps those whose pay org matches psbcCardCode and saves them under
 * one monitor row. Temporary files in jsonZipDir are removed in the finally block.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.persistense.beans.DeductionTransactionInfo;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor;
import com.privevia.selfclse.persistense.common.enums.HadCreateSendFileEnum;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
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
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 扣款交易数据下载job
 * PSBC
 */
@JobHander(value = "downLoadPSBCDeductionTransactionJobHandler")
@Component
public class DownLoadPSBCDeductionTransactionJobHandler extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(DownLoadPSBCDeductionTransactionJobHandler.class);

    /**
     * getNextVersion passes this to DateUtil.addDay, together with the short 3 argument, to step
     * from one version to the next.
     */
    private int SPEN_TIME_HOUR = 2;

    /**
     * Time part appended to today's yyyyMMdd when no version has been stored yet, so the first
     * version is today's date followed by 0155.
     */
    private String FIRST_HHMM = "0155";

    /**
     * Working directory for the request JSON and the downloaded zip; the cleanup also builds the
     * paths of the unpacked JSON files from it.
     */
    @Value("${local.jsonZipDir}")
    private String jsonZipDir;

    @Value("${clse.bankapi.download.url}")
    private String downloadUrl;

    /**
     * Used three ways: as the org key for the stored max version, as the payOrgid on the monitor
     * row, and as the pay org whose records are kept from the grouped results.
     */
    @Value("${clse.psbc.cardCode}")
    private String psbcCardCode;

    /**
     * Goes into the request file name and into the orgId of every parsed record.
     */
    @Value("${clse.psbc.orgCode}")
    private String orgCode;

    @Value("${clse.psbc.auth}")
    private String confAuth;

    @Autowired
    private SendPayOrgMonitorService sendPayOrgMonitorService;

    /**
     * Returns SUCCESS only when the last doBusiness call returned true; in the loop that means
     * every processed version succeeded, because a false ends the loop.
     */
    @Override
    public ReturnT<String> execute(String... params) throws Exception {
        XxlJobLogger.log(">>>>>>>>start");
        Date now = new Date();
        String currenVersion = "";
        XxlJobLogger.log(">>>>>>>>params:{0},now:{1}",params,now);
        boolean isBusiness = true;
        // Any first parameter, even a blank one, switches to single-version mode and is used as
        // the version as given.
        if(params != null && params.length > 0) {
            currenVersion = params[0];
            isBusiness = false;
        }
        // Highest version already stored for deduction downloads of this card code; a blank value
        // makes getNextVersion start from today's 0155 slot.
        String maxVersion = sendPayOrgMonitorService.findOrgMaxVersion(SendPayOrgMonitor.SendFileTypeEnum.DEDUCTION_TRANSACTION_DOWNLOAD.getCode(), psbcCardCode);
        boolean isContinue = true;
        if(isBusiness) {
            currenVersion = getNextVersion(maxVersion);
            // Both sides are yyyyMMddHHmm strings read as longs, so a version runs only once its
            // time slot is not later than now; for example, at 1300 of the current day every
            // stepped version from 0155 up to 1300 is processed.
            while (isContinue && Long.valueOf(DateUtil.format(now, DateUtil.FORMAT_YYYYMMDDHHMM)).compareTo(Long.valueOf(currenVersion)) >= 0) {
                XxlJobLogger.log(">>>>>>>>currenVersion:{0}",currenVersion);
                // currenVersion is still advanced after a false, but the loop condition then stops
                // before that next version runs.
                isContinue = doBusiness(currenVersion);
                currenVersion = getNextVersion(currenVersion);
            }
        } else {
            // A version passed as the first parameter is processed once, whatever the maximum
            // stored version is. A failed version fails the job.
            isContinue = doBusiness(currenVersion);
        }
        XxlJobLogger.log(">>>>>>>>end");
        return isContinue ? ReturnT.SUCCESS : ReturnT.FAIL;
    }

    private boolean doBusiness(String version) {
        String zipFilePath = "";
        String upzipPath = "";
        List<File> jsonfileList = new ArrayList<>();
        String reqJsonUrl = "";
        try {
            ETCTS_SUM_REQ req = new ETCTS_SUM_REQ();
            req.setVersion(version);
            //写文件
            String reqFileName = new StringBuilder("ETCTS_SUM_REQ_").append(orgCode).append("_").append(version).append(".json").toString();
            reqJsonUrl = new StringBuilder(jsonZipDir).append(File.separator).append(reqFileName).toString();
            File reqJsonFile = new File(reqJsonUrl);
            JsonUtils.writeValue(reqJsonFile, req);
            ClseHttpFileReponse clseHttpFileReponse = ClseHttpRequestUtil.sendReqFile(downloadUrl,reqJsonUrl,confAuth);
            //定义出账耗费的最终信息集合
            List<DeductionTransactionInfo> deductionInfos = new ArrayList<>();
            // 200 carries an archive; 711 is accepted without one, which leaves jsonfileList empty
            // so the version is saved as an empty monitor row. Any other status fails the version
            // without saving.
            if(!clseHttpFileReponse.getStatusCode().equals(200) && !clseHttpFileReponse.getStatusCode().equals(711)) {
                XxlJobLogger.log("调用清分api下载扣款交易数据失败，version:{0},clseHttpFileReponse：{1}", version,clseHttpFileReponse);
                return false;
            }
            if(clseHttpFileReponse.getStatusCode().equals(200)) {
                zipFilePath = new StringBuilder(jsonZipDir).append(File.separator).append(clseHttpFileReponse.getFileName()).toString();
                byte[] fileByte = clseHttpFileReponse.getFileByte();
                // The bytes are written to disk and read back, so the MD5 is taken from the stored
                // file.
                ZipMultiFile.convertFile(fileByte,zipFilePath);

                byte[] buff = FileUtils.getContent(zipFilePath);
                String orginaltoMD5 = "";
                try {
                    orginaltoMD5 = MD5Util.encodeMD5Hex(buff);
                } catch (Exception e) {
                    // On failure orginaltoMD5 stays empty, so the comparison below fails the
                    // version.
                    XxlJobLogger.log("文件名参数:[{0}],MD5加密异常", zipFilePath);
                }
                // The received MD5 is upper-cased before an exact match, so this check passes only
                // when MD5Util returns upper-case hex.
                if(!clseHttpFileReponse.getBinfileMd5().toUpperCase().equals(orginaltoMD5)) {
                    XxlJobLogger.log("调用清分api下载扣款交易数据失败，上传MD5：{0}，文件流MD5：{1}", clseHttpFileReponse.getBinfileMd5(),orginaltoMD5);
                    return false;
                }
                // 解压zip文件
                jsonfileList = ZipMultiFile.unzip(new File(zipFilePath), null);
                if (CollectionUtils.isEmpty(jsonfileList)) {
                    XxlJobLogger.log("版本号：{0}，ZIP压缩包没有JSON文件", version);
                    return false;
                }
                // Cut at the first dot of the file name (the search starts at the last separator).
                upzipPath = zipFilePath.substring(0,zipFilePath.indexOf(".", zipFilePath.lastIndexOf(File.separator)));
            }
            // 遍历解压数据集合
            Date insertTime = new Date();
            // Files are read in the order unzip returns them, and all records of this version
            // share one insertTime.
            for(File file : jsonfileList) {
                String jsonFileName = file.getName();
                // The third underscore-separated part of the name is the message id; a name with
                // fewer than three parts throws, and the outer catch turns that into a failed
                // version.
                String messageId = jsonFileName.split("_")[2];
                // A message id of 0 marks an empty package, which contributes no records.
                if(messageId.equals("0")) {
                    XxlJobLogger.log("版本号:{0}，返回空包", version);
                    continue;
                }
                String jsonFilePath = new StringBuilder(file.getParent()).append(File.separator).append(jsonFileName).toString();
                BANK_DEDUCTION_HEAD res = JsonUtils.readValue(new File(jsonFilePath),BANK_DEDUCTION_HEAD.class);
                // A null parse result is skipped; a non-null one must have non-null transaction
                // and record lists.
                if(res != null) {
                    List<BANK_DEDUCTION_TRANSACTION> detailList = res.getTransaction();
                    for(BANK_DEDUCTION_TRANSACTION detail : detailList) {
                        List<BANK_DEDUCTION_TRANSACTIONRECORD> recordList = detail.getTransactionRecord();
                        recordList.forEach(record -> {
                            DeductionTransactionInfo info = new DeductionTransactionInfo();
                            // A card id of "0" is treated like a blank one and left unset.
                            if (StringUtils.isNotBlank(detail.getCardId()) && !detail.getCardId().equals("0")) {
                                info.setCardId(detail.getCardId());
                            }
                            info.setDiscountFee(record.getDiscountFee());
                            info.setFee(record.getFee());
                            info.setHadCreateSendFile(HadCreateSendFileEnum.HAD_CREATE.getCode());
                            info.setInsertTime(insertTime);
                            info.setListNo(record.getId());
                            info.setMediaType(detail.getMediaType());
                            // messageid from the head must parse as a long, otherwise the whole
                            // version fails.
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
                            //截取清分报文中cardid卡号组成部分，10-12位数上组成，即为缴费成功对应的支付机构号，cardid为空时取obuid相应位数
                            if(StringUtils.isNotBlank(detail.getCardId()) && !detail.getCardId().equals("0")){
                                // substring(10,12) takes the characters at index 10 and 11; for
                                // example, a card id with 6 and 5 there gives pay org 65, while
                                // the OBU fallback takes index 6 and 7. Shorter values throw and
                                // fail the version.
                                info.setPayOrgId(detail.getCardId().substring(10,12));
                            } else {
                                info.setPayOrgId(detail.getObuId().substring(6,8));
                            }
                            info.setReqFileName(clseHttpFileReponse.getFileName());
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
            // Only the group equal to psbcCardCode is kept below, so records for any other pay org
            // are dropped.
            Map<String,List<DeductionTransactionInfo>> map = groupByData(deductionInfos);
            List<SendPayOrgMonitor> monitorList = new ArrayList<>();
            // Null when nothing was parsed or no record belongs to psbcCardCode; both cases mark
            // the monitor as an empty file.
            List<DeductionTransactionInfo> payorglist = map.isEmpty() ? null : map.get(psbcCardCode);
            //检查数据库是否已下载
            List<SendPayOrgMonitor> hadMonitor = sendPayOrgMonitorService.findByCondition(psbcCardCode,version,
                    SendPayOrgMonitor.SendFileTypeEnum.DEDUCTION_TRANSACTION_DOWNLOAD.getCode());
            // A version already stored for this card and type is reported as success so the loop
            // in execute moves on. The check runs after the download and parsing, so the files are
            // still fetched and then removed in finally.
            if(CollectionUtils.isNotEmpty(hadMonitor)) {
                XxlJobLogger.log("版本号:{0}，已经入库,不能重复下载",version);
                return true;
            }
            String zipFileName = "PSBC.zip";
            // Every version records the same fixed path, jsonZipDir/PSBC.zip.
            String zipUrl = new StringBuilder(jsonZipDir).append(File.separator).append(zipFileName).toString();

            try {
                SendPayOrgMonitor sendPayOrgMonitor = new SendPayOrgMonitor();
                sendPayOrgMonitor.setInsertTime(new Date());
                sendPayOrgMonitor.setVersion(version);
                sendPayOrgMonitor.setPayOrgid(psbcCardCode);
                sendPayOrgMonitor.setSendFileName(zipFileName);
                sendPayOrgMonitor.setSendFilePath(zipUrl);
                sendPayOrgMonitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.DEDUCTION_TRANSACTION_DOWNLOAD.getCode());
                // Saved as NOT_SEND with the parsed records attached.
                sendPayOrgMonitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
                sendPayOrgMonitor.setIsEmptyFile(payorglist != null && !payorglist.isEmpty() ?
                        SendPayOrgMonitor.IsEmptyFileEnum.NOT.getCode() :
                        SendPayOrgMonitor.IsEmptyFileEnum.YES.getCode());
                sendPayOrgMonitor.setDeductionTransactionInfos(payorglist);
                monitorList.add(sendPayOrgMonitor);
                XxlJobLogger.log("邮储扣款交易数据下载成功,version:{0}", version);
            } catch (Exception e) {
                e.printStackTrace();
                XxlJobLogger.log("邮储扣款交易数据下载发生异常,orgId：{0},version:{1},error:{2}", psbcCardCode, version, e.getMessage());
                return false;
            }
            // A single call saves the monitor row together with its attached records.
            sendPayOrgMonitorService.saveDeductionTransactionMonitor(monitorList);
        } catch (Exception e) {
            e.printStackTrace();
            XxlJobLogger.log("请求清分生成zip发生异常,version:{0},error:{1}", version, e.getMessage());
            // On failure the downloaded zip is removed as well; on success it stays in jsonZipDir.
            FileUtil.deleteFile(zipFilePath);
            FileUtil.deleteFile(upzipPath);
            for (File file : jsonfileList) {
                FileUtil.deleteFile(new StringBuilder(jsonZipDir).append(File.separator).append(file.getName()).toString());
            }
            return false;
        } finally {
            // Runs on every exit, including the early returns: it removes the request JSON, the
            // unpack path and, for each unzipped file, a file of the same name directly under
            // jsonZipDir.
            FileUtil.deleteFile(reqJsonUrl);
            FileUtil.deleteFile(upzipPath);
            //删除文件
            for(File file : jsonfileList) {
                FileUtil.deleteFile(new StringBuilder(jsonZipDir).append(File.separator).append(file.getName()).toString());
            }
        }
        return true;
    }


    private Map<String,List<DeductionTransactionInfo>> groupByData(List<DeductionTransactionInfo> list) {
        // Collectors.groupingBy throws on a null key, so every record needs a payOrgId; an empty
        // list gives an empty map.
        return list.stream().collect(Collectors.groupingBy(DeductionTransactionInfo::getPayOrgId));
    }

    /**
     * Returns the yyyyMMddHHmm version after the given one, or today's first slot when the given
     * version is blank.
     */
    private String getNextVersion(String version) {
        if(StringUtils.isBlank(version)) {
            Date now = new Date();
            String dateStr = DateUtil.format(now, DateUtil.FORMAT_YYYYMMDD);
            return new StringBuilder(dateStr).append(FIRST_HHMM).toString();
        }
        Date versionDate = DateUtil.stringToDate(version, DateUtil.FORMAT_YYYYMMDDHHMM);
        // The step comes from DateUtil.addDay called with SPEN_TIME_HOUR and the short 3 argument,
        // and the result is formatted back to yyyyMMddHHmm.
        Date nextVersionDate = DateUtil.addDay(versionDate, SPEN_TIME_HOUR, (short)3);
        return DateUtil.format(nextVersionDate,DateUtil.FORMAT_YYYYMMDDHHMM);

    }
}
