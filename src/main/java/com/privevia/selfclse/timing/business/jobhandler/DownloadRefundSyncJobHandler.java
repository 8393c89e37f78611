/*
 * Downloads the clearing centre's full refund-flow data one hourly version at a time and records,
 * for each card-issuing organisation, a pending send-monitor entry carrying that organisation's
 * refund records. execute decides which versions to process and calls doBusiness for each.
 * doBusiness writes a request JSON, posts it to the download API, checks the returned zip against
 * its MD5 and unzips it. It then parses the JSON records, assigns each to an organisation and
 * saves one monitor batch per version. Versions are yyyyMMddHH strings, and getNextVersion steps
 * from one to the next.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import cn.hutool.core.bean.BeanUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.privevia.selfclse.persistense.beans.RefundSyncInfo;
import com.privevia.selfclse.persistense.beans.SelfPayOrgInfo;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor;
import com.privevia.selfclse.persistense.common.enums.HadCreateSendFileEnum;
import com.privevia.selfclse.persistense.common.enums.IsSupportRefundOnlineEnum;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.service.SelfPayOrgInfoService;
import com.privevia.selfclse.persistense.service.SendPayOrgMonitorService;
import com.privevia.selfclse.timing.business.dto.CL_REFUNDSYNC;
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

/**
 * ClassName: DownloadRefundSyncJobHandler
 * @Description: 清分全量退费流水下载
 *
 */
@JobHander(value = "downloadRefundSyncJobHandler")
@Component
public class DownloadRefundSyncJobHandler extends IJobHandler{

    private static final Logger log = LoggerFactory.getLogger(DownloadRefundSyncJobHandler.class);

    /**
     * Organisation code given to a record when neither its card id nor its OBU id is usable.
     */
    private static final String DEFAULT_PAYORGID ="AA";
    /** 版本间隔的小时数 */
    private int SPEN_TIME_HOUR = 1;
    /** 首个版本的小时 */
    private String FIRST_HH = "00";

    /**
     * Directory where the request JSON and the downloaded zip are written. Monitor send paths are
     * built in it too, and cleanup deletes files by name from it.
     */
    @Value("${local.jsonZipDir}")
    private String jsonZipDir;

    @Value("${clse.refundapi.download.url}")
    private String downloadUrl;

    @Value("${clse.self.orgCode}")
    private String orgCode;

    @Value("${clse.refundapi.auth}")
    private String confAuth;
    @Autowired
    private SendPayOrgMonitorService sendPayOrgMonitorService;
    @Autowired
    private SelfPayOrgInfoService selfPayOrgInfoService;


    /**
     * Returns SUCCESS only when the last doBusiness call returned true. In scheduled mode, if no
     * version is due yet, the loop never runs and the result is SUCCESS.
     */
    @Override
    public ReturnT<String> execute(String... params) throws Exception {
        XxlJobLogger.log(">>>>>>>>start");
        Date now = new Date();
        String currenVersion = "";
        XxlJobLogger.log(">>>>>>>>params:{0},now:{1}",params,now);
        boolean isBusiness = true;
        // A version passed as the first parameter is processed once on its own, and the stored
        // maximum is not consulted.
        if(params!=null && params.length >0) {
            currenVersion = params[0];
            isBusiness = false;
        }

        // Latest version already recorded for this file type. Scheduled runs resume from the
        // version after it.
        String maxVersion = sendPayOrgMonitorService.findMaxVersion(SendPayOrgMonitor.SendFileTypeEnum.ETCTS_REFUNDSYNC_DOWNLOAD.getCode(),null);

        List<SelfPayOrgInfo> payOrgList = selfPayOrgInfoService.getAllList();

        // Every configured organisation is in this set, so each one gets a monitor entry per
        // version even when it has no records. doBusiness also adds organisations found in the
        // data to this same set, so they stay in it for later versions of the same run.
        Set<String> payOrgSet =payOrgList.stream().map(SelfPayOrgInfo::getCode).collect(Collectors.toSet());
        //不支持线上退款的发卡机构
        Set<String> notSupportOnlineOrgSet = payOrgList.stream().filter(info -> IsSupportRefundOnlineEnum.NOT.getCode().equals(info.getIsSupportRefundOnline())).map(SelfPayOrgInfo::getCode).collect(Collectors.toSet());

        boolean isContinue = true;
        if(isBusiness){
            currenVersion = getNextVersion(maxVersion);
            // Both sides are yyyyMMddHH numbers, so comparing them as longs follows time order.
            // Versions up to and including the current hour are processed. The loop stops after
            // the first version that fails, and that version is retried on a later run because no
            // monitor was saved for it.
            while(isContinue && Long.valueOf(DateUtil.format(now,DateUtil.FORMAT_YYYYMMDDHH)).compareTo(Long.valueOf(currenVersion))>=0){
                XxlJobLogger.log(">>>>>>>>currenVersion:{0}",currenVersion);
                isContinue = this.doBusiness(currenVersion,payOrgSet,notSupportOnlineOrgSet);
                currenVersion = getNextVersion(currenVersion);
            }
        }else{
            isContinue = this.doBusiness(currenVersion,payOrgSet,notSupportOnlineOrgSet);
        }

        XxlJobLogger.log(">>>>>>>>end");

        return isContinue ? ReturnT.SUCCESS : ReturnT.FAIL;

    }

    /**
     * Returns false when the API call fails, when the MD5 does not match or when any exception
     * occurs. Monitors are saved only when the method reaches its end.
     */
    private boolean doBusiness(String version,Set<String> payOrgSet,Set<String> notSupportOnlineOrgSet) {
        String zipFilePath = "";
        String upzipPath = "";
        String reqJsonUrl = "";
        List<File> jsonfileList = new ArrayList<>();
        try {

            //调用API接口下载清分全量退费日志
            ETCTS_SUM_REQ req = new ETCTS_SUM_REQ();
            req.setVersion(version);

            // Request file name has the form ETCTS_REFUNDSYNC_REQ_<orgCode>_<version>.json and
            // carries only the version.
            String reqFileName = new StringBuilder("ETCTS_REFUNDSYNC_REQ_").append(this.orgCode).append("_").append(version).append(".json").toString();

            reqJsonUrl = new StringBuilder(jsonZipDir).append(File.separator).append(reqFileName).toString();

            File reqJsonFile = new File(reqJsonUrl);

            JsonUtils.writeValue(reqJsonFile,req);


            ClseHttpFileReponse clseHttpFileReponse = ClseHttpRequestUtil.sendReqFile(downloadUrl,reqJsonUrl, confAuth);

            List<RefundSyncInfo> syncInfos = new ArrayList<>();

            // Only statuses 200 and 711 are accepted. With 711 no file is read, jsonfileList stays
            // empty and every organisation still gets an empty-file monitor for this version.
            if(!(clseHttpFileReponse.getStatusCode().equals(200) || clseHttpFileReponse.getStatusCode().equals(711))){
                XxlJobLogger.log("调用清分api下载清分全量退费流水失败，version:{0},clseHttpFileReponse：{1}",version,clseHttpFileReponse);
                return false;
            }

            if(clseHttpFileReponse.getStatusCode().equals(200)){
                zipFilePath = new StringBuilder(jsonZipDir).append(File.separator).append(clseHttpFileReponse.getFileName()).toString();
                byte[] fileByte = clseHttpFileReponse.getFileByte();
                ZipMultiFile.convertFile(fileByte,zipFilePath);
                byte[] buff = FileUtils.getContent(zipFilePath);
                String orginaltoMD5 = "";
                try {
                    // If hashing throws, the value stays empty and the comparison below fails, so
                    // the version returns false.
                    orginaltoMD5 = MD5Util.encodeMD5Hex(buff);
                } catch (Exception e) {
                    XxlJobLogger.log((new StringBuilder("文件名参数:[{0}],MD5加密异常").append(zipFilePath)).toString());
                }

                // The server's MD5 is upper-cased before the comparison. A null MD5 from the
                // server throws here and is handled by the outer catch.
                if(!clseHttpFileReponse.getBinfileMd5().toUpperCase().equals(orginaltoMD5)){
                    XxlJobLogger.log("调用清分api下载清分全量退费流水失败，上传MD5：{0}，文件流MD5：{1}",clseHttpFileReponse.getBinfileMd5(),orginaltoMD5);
                    return false;
                }

                //得到zip包里面的json文件包括路径
                jsonfileList = ZipMultiFile.unzip(new File(zipFilePath), null);
                if(CollectionUtils.isEmpty(jsonfileList)){
                    XxlJobLogger.log("版本号：{0}，ZIP压缩包没有JSON文件",version);
                }

                // This is the zip path cut at the first "." of its file name, and it is deleted in
                // the finally block.
                upzipPath = zipFilePath.substring(0, zipFilePath.indexOf(".", zipFilePath.lastIndexOf(File.separator)));
            }

            Date insertTime = new Date();
            //解析json文件并组装退费流水记录
            for (File file : jsonfileList) {
                String jsonFileName = file.getName();
                // The message id is the second "_"-separated part of the JSON file name. A name
                // with no "_" throws and ends the version in the catch. Id "0" marks an empty
                // package, which is skipped.
                String messageId = jsonFileName.split("_")[1];
                if(messageId.equals("0")){
                    XxlJobLogger.log("版本号:{0}，返回空包",version);
                    continue;
                }
                String jsonFilePath = new StringBuilder(file.getParent()).append(File.separator).append(jsonFileName).toString();
                // Each JSON file holds an array of refund records.
                List<CL_REFUNDSYNC> list = JsonUtils.readValue(new File(jsonFilePath), new TypeReference<List<CL_REFUNDSYNC>>() {});

                //解析list的每一条信息
                for (CL_REFUNDSYNC record : list) {
                    RefundSyncInfo info = new RefundSyncInfo();
                    BeanUtil.copyProperties(record,info);

                    // The organisation comes from characters 10–11 of a card id, or else from
                    // characters 6–7 of an OBU id. A value of "0" or a blank counts as missing. A
                    // shorter id makes substring throw, which fails the whole version.
                    if(StringUtils.isNotBlank(record.getCardid()) && !record.getCardid().equals("0")){
                        info.setPayOrgId(record.getCardid().substring(10, 12));
                    }else if(StringUtils.isNotBlank(record.getObuid()) && !record.getObuid().equals("0")){
                        info.setPayOrgId(record.getObuid().substring(6, 8));
                    }else{
                        info.setPayOrgId(DEFAULT_PAYORGID);
                    }
                    info.setHadCreateSendFile(HadCreateSendFileEnum.HAD_CREATE.getCode());
                    info.setInsertTime(insertTime);
                    info.setOrgId(this.orgCode);
                    // A non-numeric message id throws NumberFormatException, which the outer catch
                    // turns into false.
                    info.setMessageId(Long.valueOf(messageId));
                    info.setReqFileName(clseHttpFileReponse.getFileName());
                    info.setVersion(version);
                    syncInfos.add(info);
                }
            }

            // Records grouped by organisation code. payOrgId is always set above, so no key is
            // null.
            Map<String,List<RefundSyncInfo>> map = groupByData(syncInfos);

            //已生成监控记录的发卡机构跳过，其余发卡机构生成待发送的监控记录
            if(!map.isEmpty()){
                payOrgSet.addAll(map.keySet());
            }
            List<SendPayOrgMonitor> monitorList = new ArrayList<>(payOrgSet.size());
            // An existing monitor for the same organisation, version and type is skipped. This
            // keeps a rerun or a manual run of a version from creating duplicates.
            for (String payOrgCode : payOrgSet) {
                List<SendPayOrgMonitor> hadMonitor = sendPayOrgMonitorService.findByCondition(payOrgCode,version, SendPayOrgMonitor.SendFileTypeEnum.ETCTS_REFUNDSYNC_DOWNLOAD.getCode());
                if(CollectionUtils.isNotEmpty(hadMonitor)){
                    XxlJobLogger.log("payOrgCode:{0},版本号:{1}，已经生成，不能重复生成",payOrgCode,version);
                    continue ;
                }

                List<RefundSyncInfo> payorglist =map.get(payOrgCode);
                // Only the name and path of the organisation's zip are recorded here; this method
                // writes no file at that path.
                String zipFileName = new StringBuilder("ETCTS_REFUNDSYNC_REQ_").append(payOrgCode).append("_").append(version).append(".zip").toString();
                String zipUrl = new StringBuilder(jsonZipDir).append(File.separator).append(zipFileName).toString();
                try {
                    SendPayOrgMonitor sendPayOrgMonitor = new SendPayOrgMonitor();
                    sendPayOrgMonitor.setInsertTime(new Date());
                    sendPayOrgMonitor.setVersion(version);
                    sendPayOrgMonitor.setPayOrgid(payOrgCode);
                    sendPayOrgMonitor.setSendFileName(zipFileName);
                    sendPayOrgMonitor.setSendFilePath(zipUrl);
                    sendPayOrgMonitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.ETCTS_REFUNDSYNC_DOWNLOAD.getCode());
                    sendPayOrgMonitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
                    // An organisation with no records in this version has no map entry, so it is
                    // flagged as an empty file.
                    sendPayOrgMonitor.setIsEmptyFile(payorglist == null || payorglist.isEmpty() ? SendPayOrgMonitor.IsEmptyFileEnum.YES.getCode() :SendPayOrgMonitor.IsEmptyFileEnum.NOT.getCode());
                    sendPayOrgMonitor.setRefundSyncInfos(payorglist);
                    // The online-refund flag is copied from the organisation's configuration, and
                    // codes found only in the data count as supporting it.
                    sendPayOrgMonitor.setIsSupportRefundOnline(notSupportOnlineOrgSet.contains(payOrgCode) ? IsSupportRefundOnlineEnum.NOT.getCode() : IsSupportRefundOnlineEnum.YES.getCode());
                    monitorList.add(sendPayOrgMonitor);

                    XxlJobLogger.log("payOrgCode:{0},清分全量退费流水下载成功,version:{1}",payOrgCode,version);
                } catch (Exception e) {
                    e.printStackTrace();
                    XxlJobLogger.log("清分全量退费流水下载发生异常,orgId：{0},version:{1},error:{2}",payOrgCode,version, e.getMessage());
                    // Returning here skips the save below, so none of this version's monitors are
                    // stored.
                    return false;
                }
            }
            // All new monitors for the version are saved together after the loop.
            sendPayOrgMonitorService.saveRefundSyncInfoMonitor(monitorList);

        } catch (Exception e) {
            e.printStackTrace();
            XxlJobLogger.log("清分全量退费流水下载发生异常,version:{0},error:{1}",version, e.getMessage());
            // Cleans up by file name inside jsonZipDir, not by the unzipped files' own parent
            // directories.
            FileUtil.deleteFile(zipFilePath);
            FileUtil.deleteFile(upzipPath);
            for (File file : jsonfileList) {
                FileUtil.deleteFile(new StringBuilder(jsonZipDir).append(File.separator).append(file.getName()).toString());
            }
            return false;
        }finally {
            // The finally block also runs after the catch has returned. The downloaded zip itself
            // is removed only when an exception reaches the catch; it is kept on success and on
            // the early false returns (such as an MD5 mismatch).
            FileUtil.deleteFile(reqJsonUrl);
            FileUtil.deleteFile(upzipPath);
            for (File file : jsonfileList) {
                FileUtil.deleteFile(new StringBuilder(jsonZipDir).append(File.separator).append(file.getName()).toString());
            }

        }

        return true;
    }

    private Map<String,List<RefundSyncInfo>> groupByData(List<RefundSyncInfo> list) {
        // Groups by payOrgId with a plain groupingBy. The lists keep the order in which the
        // records were parsed.
        return list.stream().collect(Collectors.groupingBy(info -> info.getPayOrgId()));
    }

    /**
     * A blank version, as when nothing has been recorded yet, starts from today's date followed by
     * FIRST_HH. Otherwise the version is parsed, moved forward by SPEN_TIME_HOUR through
     * DateUtil.addDay with the unit flag passed to it, and formatted back to yyyyMMddHH.
     */
    private String getNextVersion(String version){
        if(StringUtils.isBlank(version)){
            Date now = new Date();
            String dateStr = DateUtil.format(now,DateUtil.FORMAT_YYYYMMDD);
            return new StringBuilder(dateStr).append(FIRST_HH).toString();
        }else{
            Date versionDate = DateUtil.stringToDate(version,DateUtil.FORMAT_YYYYMMDDHH);
            Date nextVersionDate = DateUtil.addDay(versionDate,SPEN_TIME_HOUR,(short) 3);
            return  DateUtil.format(nextVersionDate,DateUtil.FORMAT_YYYYMMDDHH );
        }
    }

}
