/*
 * Runs as an XXL-JOB handler that downloads online-refund records from the clearing API version by
 * version and repackages them as one zip per pay org. execute chooses the versions (yyyyMMddHH
 * strings): every version after the stored maximum up to the current hour, or the single version
 * given as a parameter. It calls doBusiness for each version and stops at the first failure.
 * doBusiness writes a request JSON, downloads and MD5-checks the answer zip, unzips it, assigns
 * each record to a pay org, writes chunked JSON files and a zip per org, and saves one
 * SendPayOrgMonitor per org. The pay-org set built in execute is shared by every doBusiness call
 * in a run and grows with the org codes found in each version's records.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import cn.hutool.core.bean.BeanUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.privevia.selfclse.api.sdk.bean.ORG_REFUNDONLINE;
import com.privevia.selfclse.persistense.beans.RefundOnlineInfo;
import com.privevia.selfclse.persistense.beans.SelfPayOrgInfo;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor;
import com.privevia.selfclse.persistense.common.enums.HadCreateSendFileEnum;
import com.privevia.selfclse.persistense.common.enums.IsSupportRefundOnlineEnum;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.service.RuleService;
import com.privevia.selfclse.persistense.service.SelfPayOrgInfoService;
import com.privevia.selfclse.persistense.service.SendPayOrgMonitorService;
import com.privevia.selfclse.timing.business.dto.BANK_REFUNDONLINE;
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
import java.io.IOException;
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
 * Registered with XXL-JOB under the name downloadRefundOnlineJobHandler; Spring fills the
 * configuration values and services below.
 */
@JobHander(value = "downloadRefundOnlineJobHandler")
@Component
public class DownloadRefundOnlineJobHandler extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(DownloadRefundOnlineJobHandler.class);

    /**
     * Largest number of records written to one generated JSON file; a longer list for one org is
     * split into several files, each with its own messageId.
     */
    private static final int MAXJSONFILESIZE = 1000;

    /**
     * Pay org used when a record has neither a card id nor an OBU id. The zip loop compares
     * payOrgCode with it.
     */
    private static final String DEFAULT_PAYORGID = "AA";

    //每次间隔小时
    private int SPEN_TIME_HOUR = 1;

    //第一次执行从几时开始
    private String FIRST_HH = "00";

    /**
     * Working directory that holds the request JSON, the downloaded zip and its unzipped files,
     * and the generated per-org JSON files and zips; doBusiness builds every path under it.
     */
    @Value("${local.jsonZipDir}")
    private String jsonZipDir;

    /**
     * Endpoint that receives the request file; confAuth is passed with it to
     * ClseHttpRequestUtil.sendReqFile.
     */
    @Value("${clse.refundapi.download.url}")
    private String downloadUrl;

    /**
     * Goes into the request file name and becomes the orgId of every stored refund record.
     */
    @Value("${clse.self.orgCode}")
    private String orgCode;

    @Value("${clse.refundapi.auth}")
    private String confAuth;

    /**
     * Used as the org in the max-version lookup; execute removes it from the configured pay-org
     * set.
     */
    @Value("${clse.psbc.cardCode}")
    private String psbcCardCode;

    /**
     * Supplies a fresh messageId for each generated JSON file of a pay org.
     */
    @Autowired
    private RuleService ruleService;

    /**
     * Finds the last processed version, checks for existing monitors per org and version, and
     * saves the new monitors.
     */
    @Autowired
    private SendPayOrgMonitorService sendPayOrgMonitorService;

    @Autowired
    private SelfPayOrgInfoService selfPayOrgInfoService;

    @Override
    public ReturnT<String> execute(String... params) throws Exception {
        XxlJobLogger.log(">>>>>>>>start");

        // Taken once, so a long catch-up run stops at the hour the job started, not at whatever
        // hour it reaches.
        Date now = new Date();
        String currenVersion = "";
        XxlJobLogger.log(">>>>>>>>params:{0},now:{1}",params,now);

        //标示是否当前时间
        boolean isBusiness = true;
        // Also serves as the job result: the loop ends at the first version whose doBusiness
        // returns false, and the job then reports FAIL. Stopping because the next version lies in
        // the future leaves it true.
        boolean isContinue = true;
        // An explicit version in params reprocesses just that version, without the future-time
        // check and without looping. A failed version fails the job.
        if(params != null && params.length > 0) {
            // Only the first parameter is read, and it is used unchanged as the version.
            currenVersion = params[0];
            isBusiness = false;
        }

        //查询最大版本
        String maxVersion = sendPayOrgMonitorService.findMaxVersion(
                SendPayOrgMonitor.SendFileTypeEnum.ETCTS_REFUNDONLINE_DOWNLOAD.getCode(), psbcCardCode);

        // Every configured org receives a monitor for each version even when it has no records;
        // orgs marked as not supporting online refund also go into the second set and get a
        // monitor without a file.
        List<SelfPayOrgInfo> payOrgList =  selfPayOrgInfoService.getAllList();
        Set<String> payOrgSet = payOrgList.stream().map(SelfPayOrgInfo::getCode).collect(Collectors.toSet());
        Set<String> notSupportOnlineOrgSet = payOrgList.stream().filter((info)-> IsSupportRefundOnlineEnum.NOT.getCode().equals(info.getIsSupportRefundOnline())).
                map(SelfPayOrgInfo::getCode).collect(Collectors.toSet());
        //移除邮储机构
        payOrgSet.remove(psbcCardCode);

        // Catch-up mode starts one step after the stored maximum, or at hour 00 of today when
        // nothing is stored.
        if(isBusiness) {
            currenVersion = getNextVersion(maxVersion);
            while (isContinue) {
                //大于当前时间，不生成
                if(Long.valueOf(DateUtil.format(now, DateUtil.FORMAT_YYYYMMDDHH)).compareTo(Long.valueOf(currenVersion)) < 0) {
                    break;
                }

                XxlJobLogger.log(">>>>>>>>currenVersion:{0}",currenVersion);
                // The next version is computed even after a failure, but the false result ends the
                // loop before it is used.
                isContinue = doBusiness(currenVersion,payOrgSet, notSupportOnlineOrgSet);
                currenVersion = getNextVersion(currenVersion);
            }
        }else {
            // One pass only; its outcome alone decides SUCCESS or FAIL.
            isContinue = doBusiness(currenVersion,payOrgSet, notSupportOnlineOrgSet);
        }

        XxlJobLogger.log(">>>>>>>>end");
        return isContinue ? ReturnT.SUCCESS : ReturnT.FAIL;
    }

    /**
     * Handles one version from request to saved monitors. Returns true when the API answered 200
     * or 711 and every org was handled without an exception; otherwise returns false after
     * deleting the files it had made.
     */
    private boolean doBusiness(String version, Set<String> payOrgSet, Set<String> notSupportOnlineOrgSet) {
        //zip文件路径
        String zipFilePath = "";
        //解压后的文件夹
        String upzipPath = "";
        //请求清分json
        String reqJsonUrl = "";
        //解压出的json文件
        List<File> jsonfileList = new ArrayList<>();
        // The paths are declared before the try so the catch and finally can delete whatever was
        // created; they stay empty strings until set.
        try {
            //请求清分API，获取数据后生成zip包
            ETCTS_SUM_REQ req = new ETCTS_SUM_REQ();
            req.setVersion(version);

            // The request file is named ETCTS_REFUNDONLINE_REQ_<orgCode>_<version>.json and is
            // deleted in the finally whatever the outcome.
            String reqFileName = new StringBuilder("ETCTS_REFUNDONLINE_REQ_").append(orgCode).append("_")
                    .append(version).append(".json").toString();
            reqJsonUrl = new StringBuilder(jsonZipDir).append(File.separator).append(reqFileName).toString();
            File reqJsonFile = new File(reqJsonUrl);
            JsonUtils.writeValue(reqJsonFile, req);
            // 发送参数json，同步接收返回的数据流
            ClseHttpFileReponse clseHttpFileReponse = ClseHttpRequestUtil
                    .sendReqFile(downloadUrl, reqJsonUrl, confAuth);
            // 711 is accepted as well as 200. It carries no file, so no records are read, yet
            // every org in payOrgSet still gets an empty zip and a monitor for this version.
            List<RefundOnlineInfo> onlineInfos = new ArrayList<>();
            /* 处理状态码的逻辑,封装后的状态码接收清分报错711 */
            if (clseHttpFileReponse.getStatusCode().equals(200)
                    || clseHttpFileReponse.getStatusCode().equals(711)) {

                //收到文件，下载到本地
                if(clseHttpFileReponse.getStatusCode().equals(200)) {
                    String downloadFileName = clseHttpFileReponse.getFileName();
                    String downloadFilePath = new StringBuilder(jsonZipDir).append(File.separator)
                            .append(downloadFileName).toString();
                    // The server supplies the file name and it is used as a path. Blank names and
                    // names that resolve outside jsonZipDir, such as one containing "..", are
                    // rejected.
                    if(StringUtils.isBlank(downloadFileName) || !isInsideDir(jsonZipDir, downloadFilePath)) {
                        XxlJobLogger.log("调用清分api下载退费交易数据失败，文件名不合法：{0}", downloadFileName);
                        return false;
                    }
                    zipFilePath = downloadFilePath;

                    byte[] fileByte = clseHttpFileReponse.getFileByte();
                    ZipMultiFile.convertFile(fileByte, zipFilePath);
                    // zip文件转大写MD5
                    byte[] buff = FileUtils.getContent(zipFilePath);
                    // If hashing throws, the digest stays empty, the comparison below fails, and
                    // the version is rejected.
                    String orginaltoMD5 = "";
                    try {
                        orginaltoMD5 = MD5Util.encodeMD5Hex(buff);
                    } catch (Exception e) {
                        XxlJobLogger.log("文件名参数:[{0}],MD5加密异常" + zipFilePath);
                    }

                    // The server's MD5 is upper-cased before comparing, so the local hex digest
                    // must also be upper case to match.
                    if(!clseHttpFileReponse.getBinfileMd5().toUpperCase().equals(orginaltoMD5)) {
                        XxlJobLogger.log("调用清分api下载退费交易数据失败，上传MD5：{0}，文件流MD5：{1}",clseHttpFileReponse.getBinfileMd5(),orginaltoMD5);
                        return false;
                    }

                    //解压zip包
                    jsonfileList = ZipMultiFile.unzip(new File(zipFilePath), null);
                    // An empty zip is only logged; the version goes on, and each org ends up with
                    // an empty file.
                    if(CollectionUtils.isEmpty(jsonfileList)) {
                        XxlJobLogger.log("版本号：{0}，ZIP压缩包没有JSON文件",version);
                    }

                    // The path is cut at the first '.' of the file name, so ".../X.zip" becomes ".../X".
                    upzipPath = zipFilePath.substring(0, zipFilePath.indexOf(".", zipFilePath.lastIndexOf(File.separator)));
                }

                //解析json文件，转换为退费记录
                Date insertTime = new Date();
                // Stays empty on a 711 answer, so the loop is skipped.
                for(File file : jsonfileList) {
                    //json文件名格式：机构号_messageId_版本号.json
                    String jsonFileName = file.getName();
                    // Names follow org_messageId_version.json, and a messageId of "0" marks an
                    // empty package. Any other value must be numeric, because it is parsed with
                    // Long.valueOf below.
                    String messageId = jsonFileName.split("_")[1];
                    if(messageId.equals("0")) {
                        XxlJobLogger.log("版本号:{0}，返回空包",version);
                        continue;
                    }

                    // Rebuilt from the file's own parent folder, so files nested in the unzip
                    // folder are read in place.
                    String jsonFilePath = new StringBuilder(file.getParent()).append(File.separator).append(jsonFileName).toString();
                    List<BANK_REFUNDONLINE> list = JsonUtils.readValue(new File(jsonFilePath),
                            new TypeReference<List<BANK_REFUNDONLINE>>() {});
                    for(BANK_REFUNDONLINE record : list) {
                        RefundOnlineInfo info = new RefundOnlineInfo();
                        BeanUtil.copyProperties(record, info);
                        // A card id or OBU id of "0" counts as missing. The org is taken from
                        // characters 10–11 of the card id, else characters 6–7 of the OBU id, else
                        // AA. An id shorter than the cut throws, and the outer catch fails the
                        // version.
                        if(StringUtils.isNotBlank(record.getCardId()) && !record.getCardId().equals("0")) {
                            info.setPayOrgId(record.getCardId().substring(10,12));
                        }else if(StringUtils.isNotBlank(record.getObuId()) && !record.getObuId().equals("0")) {
                            info.setPayOrgId(record.getObuId().substring(6,8));
                        }else {
                            //默认
                            info.setPayOrgId(DEFAULT_PAYORGID);
                        }
                        // Every downloaded record is marked as already having its send file at
                        // insert time.
                        info.setHadCreateSendFile(HadCreateSendFileEnum.HAD_CREATE.getCode());
                        info.setInsertTime(insertTime);
                        info.setOrgId(orgCode);
                        info.setMessageId(Long.valueOf(messageId));
                        // The downloaded zip's name, shared by every record from this response.
                        info.setReqFileName(clseHttpFileReponse.getFileName());
                        info.setVersion(version);

                        onlineInfos.add(info);
                    }
                }

                // Every record has a payOrgId by now, which groupingBy needs.
                Map<String, List<RefundOnlineInfo>> map = groupByData(onlineInfos);
                if(!map.isEmpty()) {
                    // Adds org codes that appear in records, including AA and unconfigured codes.
                    // Because the set belongs to execute, these codes stay for later versions in
                    // the same run.
                    payOrgSet.addAll(map.keySet());
                }
                List<SendPayOrgMonitor> monitorList= new ArrayList<>(payOrgSet.size());
                for(String payOrgCode : payOrgSet) {
                    //查询是否已经生成
                    List<SendPayOrgMonitor> hadMonitor = sendPayOrgMonitorService.findByCondition(payOrgCode,
                            version,SendPayOrgMonitor.SendFileTypeEnum.ETCTS_REFUNDONLINE_DOWNLOAD.getCode());
                    // An org that already has a monitor for this version and type is skipped.
                    // Rerunning a version therefore only fills in the orgs that are missing.
                    if(CollectionUtils.isNotEmpty(hadMonitor)) {
                        XxlJobLogger.log("payOrgCode:{0},版本号:{1}，已经生成，不能重复生成",payOrgCode,version);
                        continue;
                    }
                    // Null when the org has no records in this version; recordCount then becomes
                    // 0.
                    List<RefundOnlineInfo> payorglist = map.get(payOrgCode);
                    //生成json文件
                    List<String> jsonList = new ArrayList<>(16);
                    // For example, org 12 and version V give ETCTS_REFUNDONLINE_RES_12_V.zip in
                    // jsonZipDir.
                    String zipFileName = new StringBuilder("ETCTS_REFUNDONLINE_RES_").append(payOrgCode)
                            .append("_").append(version).append(".zip").toString();
                    String zipUrl = new StringBuilder(jsonZipDir).append(File.separator)
                            .append(zipFileName).toString();

                    //机构49的json文件放在单独的文件夹中
                    String jsonsPackageFileName = new StringBuilder("ETCTS_REFUNDONLINE_RES_").append(payOrgCode)
                            .append("_").append(version).toString();
                    String jsonsPackageUrl = new StringBuilder(jsonZipDir).append(File.separator)
                            .append(jsonsPackageFileName).toString();
                    File jsonsPackageFile = new File(jsonsPackageUrl);
                    // Org 49's JSON files go into a folder named like its zip without the
                    // extension, and that folder is zipped.
                    if(payOrgCode.equals("49") && !jsonsPackageFile.exists()){
                        jsonsPackageFile.mkdir();
                    }

                    try {
                        SendPayOrgMonitor sendPayOrgMonitor = new SendPayOrgMonitor();

                        int recordCount = CollectionUtils.isEmpty(payorglist)?0:payorglist.size();
                        //AA默认表示未找到支付机构的数据，不产生文件

                        //支付机构存在无法退费数据情况，统一不用产生文件，后续自动回复退费失败
                        if(DEFAULT_PAYORGID.equals(payOrgCode) || (notSupportOnlineOrgSet!=null && notSupportOnlineOrgSet.contains(payOrgCode))){
                            // AA and orgs without online refund get a monitor with the records
                            // attached but no file, flagged empty and unsupported. The continue
                            // still runs the finally, which deletes org 49's folder.
                            XxlJobLogger.log("支付机构{0},存在{1}条数据暂不支持线上退费，{2}不用生成文件，后续自动回复退费失败",payOrgCode,recordCount,version);
                            sendPayOrgMonitor.setInsertTime(new Date());
                            sendPayOrgMonitor.setVersion(version);
                            sendPayOrgMonitor.setPayOrgid(payOrgCode);
                            sendPayOrgMonitor.setSendFileName(zipFileName);
                            sendPayOrgMonitor.setSendFilePath(zipUrl);
                            sendPayOrgMonitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.ETCTS_REFUNDONLINE_DOWNLOAD.getCode());
                            sendPayOrgMonitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
                            sendPayOrgMonitor.setIsEmptyFile(SendPayOrgMonitor.IsEmptyFileEnum.YES.getCode());
                            sendPayOrgMonitor.setRefundOnlineInfos(payorglist);
                            sendPayOrgMonitor.setIsSupportRefundOnline(IsSupportRefundOnlineEnum.NOT.getCode());

                            monitorList.add(sendPayOrgMonitor);
                            continue;
                        }else {
                            int chunkSize = MAXJSONFILESIZE;
                            for (int i = 0; i < recordCount; i += MAXJSONFILESIZE) {
                                // Only the last chunk is shortened: with 2500 records the chunks
                                // are 0–1000, 1000–2000 and 2000–2500, the last with chunkSize 500.
                                // With no records the loop does not run, and an empty file is
                                // written below.
                                if (i + MAXJSONFILESIZE > recordCount) {
                                    chunkSize = recordCount - i;
                                }
                                // A view into payorglist from i to i + chunkSize.
                                List<RefundOnlineInfo> newList = payorglist.subList(i, i + chunkSize);
                                List<ORG_REFUNDONLINE> detailList = new ArrayList<>(newList.size());
                                for (RefundOnlineInfo info : newList) {
                                    ORG_REFUNDONLINE detail = new ORG_REFUNDONLINE();
                                    BeanUtil.copyProperties(info, detail);
                                    detailList.add(detail);
                                }
                                // A new messageId for each chunk, so 2500 records give three files
                                // with three messageIds.
                                String messageId = ruleService.generateMessageId(payOrgCode);
                                String jsonFileName = new StringBuilder(payOrgCode).append("_").append(messageId)
                                        .append("_").append(version).append(".json").toString();
                                String jsonUrl = new StringBuilder(jsonZipDir).append(File.separator)
                                        .append(jsonFileName).toString();
                                if (payOrgCode.equals("49")) {
                                    jsonUrl = new StringBuilder(jsonsPackageUrl).append(File.separator)
                                            .append(jsonFileName).toString();
                                }
                                File jsonFile = new File(jsonUrl);
                                JsonUtils.writeValue(jsonFile, detailList);

                                // Names are kept relative to jsonZipDir because zipping and
                                // deletion rebuild the full paths from them.
                                jsonList.add(jsonFileName);
                                XxlJobLogger.log("生成json文件所在路径：{0}", jsonUrl);
                            }
                        }
                        // With no records, a file named <org>_0_<version>.json is written;
                        // messageId 0 matches the empty-package marker skipped when downloaded
                        // files are read.
                        Integer isEmptyFile = SendPayOrgMonitor.IsEmptyFileEnum.NOT.getCode();
                        if(jsonList.isEmpty()) {
                            isEmptyFile = SendPayOrgMonitor.IsEmptyFileEnum.YES.getCode();
                            //产生空json文件
                            String jsonFileName = new StringBuilder(payOrgCode).append("_").append("0")
                                    .append("_").append(version).append(".json").toString();
                            String jsonUrl = new StringBuilder(jsonZipDir).append(File.separator)
                                    .append(jsonFileName).toString();
                            if (payOrgCode.equals("49")) {
                                jsonUrl = new StringBuilder(jsonsPackageUrl).append(File.separator)
                                        .append(jsonFileName).toString();
                            }
                            File jsonFile = new File(jsonUrl);

                            if (payOrgCode.equals("49")) {
                                // Org 49's empty file holds an empty JSON list; other orgs get the
                                // empty string value written by JsonUtils.
                                JsonUtils.writeValue(jsonFile, new ArrayList<>());
                            } else {
                                JsonUtils.writeValue(jsonFile, "");
                            }

                            jsonList.add(jsonFileName);
                        }

                        //json文件打包为zip文件
                        File zipFile = new File(zipUrl);
                        // Org 49 zips its folder; other orgs zip the listed files, using
                        // jsonZipDir as the base path.
                        if (payOrgCode.equals("49")) {
                            // 机构49：将json文件夹打包为zip包
                            ZipMultiFile.fileToZip(jsonsPackageUrl, jsonsPackageFileName, zipUrl);
                        } else {
                            //生成zip文件
                            ZipMultiFile.zipFiles(jsonList.toArray(new String[jsonList.size()]), zipFile,
                                    new StringBuilder(jsonZipDir).append(File.separator).toString());
                        }

                        // Marked NOT_SEND with the zip's name and path, so a later step can pick
                        // it up.
                        sendPayOrgMonitor.setInsertTime(new Date());
                        sendPayOrgMonitor.setVersion(version);
                        sendPayOrgMonitor.setPayOrgid(payOrgCode);
                        sendPayOrgMonitor.setSendFileName(zipFileName);
                        sendPayOrgMonitor.setSendFilePath(zipUrl);
                        sendPayOrgMonitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.ETCTS_REFUNDONLINE_DOWNLOAD.getCode());
                        sendPayOrgMonitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
                        sendPayOrgMonitor.setIsEmptyFile(isEmptyFile);
                        sendPayOrgMonitor.setRefundOnlineInfos(payorglist);
                        sendPayOrgMonitor.setIsSupportRefundOnline(IsSupportRefundOnlineEnum.YES.getCode());

                        monitorList.add(sendPayOrgMonitor);

                        XxlJobLogger.log("生成zip文件所在路径：{0},isEmptyFile:{1}",zipUrl,isEmptyFile);
                    }catch (Exception e) {
                        // Deletes this org's zip and JSON files. The return skips the save at the
                        // end, so no monitor of this version is stored.
                        e.printStackTrace();
                        XxlJobLogger.log("生成zip文件发生异常,orgId：{0},version:{1},error:{2}", payOrgCode, version, e.getMessage());

                        FileUtil.deleteFile(zipUrl);
                        if (payOrgCode.equals("49")) {
                            FileUtil.deleteFile(jsonsPackageUrl);
                        } else {
                            for (String jsonName : jsonList) {
                                FileUtil.deleteFile(new StringBuilder(jsonZipDir).append(File.separator)
                                        .append(jsonName).toString());
                            }
                        }
                        return false;
                    }finally {
                        //打包完成后清除json文件
                        if(payOrgCode.equals("49")) {
                            // Runs after success, continue or failure, so the loose JSON files
                            // never outlive the zip step.
                            FileUtil.deleteFile(jsonsPackageUrl);
                        } else {
                            for(String jsonName : jsonList) {
                                FileUtil.deleteFile(new StringBuilder(jsonZipDir).append(File.separator)
                                        .append(jsonName).toString());
                            }
                        }
                    }
                }

                // Stores the monitors of all orgs of the version together, only after every org
                // has finished.
                sendPayOrgMonitorService.saveRefundOnlineInfoMonitor(monitorList);
            }else {
                XxlJobLogger.log("调用清分api下载退费交易数据失败，version:{0},clseHttpFileReponse：{1}",
                        version, clseHttpFileReponse);
                // Any status other than 200 or 711 fails the version.
                return false;
            }
        }catch (Exception e) {
            // Catches IOException from the path check, JSON parse errors, bad messageIds, short
            // ids and save failures, and deletes the downloaded zip and unzipped files.
            e.printStackTrace();
            XxlJobLogger.log("请求清分生成zip发生异常,version:{0},error:{1}", version, e.getMessage());
            //异常时删除zip和所有json
            FileUtil.deleteFile(zipFilePath);
            FileUtil.deleteFile(upzipPath);
            for(File file : jsonfileList) {
                FileUtil.deleteFile(new StringBuilder(jsonZipDir).append(File.separator).append(file.getName()).toString());
            }

            return false;
        }finally {
            // The request JSON and the unzipped files are removed on every path.
            FileUtil.deleteFile(reqJsonUrl);
            FileUtil.deleteFile(upzipPath);
            //删除解压出的json文件
            for(File file : jsonfileList) {
                FileUtil.deleteFile(new StringBuilder(jsonZipDir).append(File.separator).append(file.getName()).toString());
            }
        }

        return true;
    }

    /**
     * Compares canonical paths, so ".." segments are resolved first. For example, "../x.zip"
     * resolves outside the base and returns false. The base folder itself is rejected as well.
     */
    private static boolean isInsideDir(String baseDir, String filePath) throws IOException {
        File base = new File(baseDir + File.separator).getCanonicalFile();
        File target = new File(filePath).getCanonicalFile();
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }

    /**
     * Groups records by payOrgId; map keys are the org codes the zip loop looks up.
     */
    private Map<String, List<RefundOnlineInfo>> groupByData(List<RefundOnlineInfo> list) {
        return list.stream().collect(Collectors.groupingBy(RefundOnlineInfo::getPayOrgId));
    }

    /**
     * A blank version, meaning nothing is stored, yields today's date followed by FIRST_HH.
     * Otherwise the version is parsed as yyyyMMddHH, moved forward by DateUtil.addDay with
     * SPEN_TIME_HOUR and the given flag, and formatted back.
     */
    private String getNextVersion(String version) {
        if(StringUtils.isBlank(version)) {
            Date now = new Date();
            String dateStr = DateUtil.format(now,DateUtil.FORMAT_YYYYMMDD);
            return new StringBuilder(dateStr).append(FIRST_HH).toString();
        }else {
            Date versionDate = DateUtil.stringToDate(version,DateUtil.FORMAT_YYYYMMDDHH);
            Date nextVersionDate = DateUtil.addDay(versionDate,SPEN_TIME_HOUR,(short) 3);
            return DateUtil.format(nextVersionDate,DateUtil.FORMAT_YYYYMMDDHH);
        }
    }

    /**
     * Parses one JSON file from a fixed local path and prints the records; the job never calls it.
     */
    public static void main(String[] args) {
        String jsonFilePath = "E:\\localTemp\\jsonZip\\ETCTS_REFUNDONLINE_RES_777_2020110914\\777_1_2020110914.json";
        List<BANK_REFUNDONLINE> list = JsonUtils.readValue(new File(jsonFilePath),
                new TypeReference<List<BANK_REFUNDONLINE>>() {});

        System.out.println(list);
    }
}
