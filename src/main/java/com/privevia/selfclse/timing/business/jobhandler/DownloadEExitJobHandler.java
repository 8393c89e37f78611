/*
 * Imports ETC exit transaction batches from an FTP server into the database. execute lists the
 * summary files for the configured organisation and hands each one, with the shared open FTP
 * connection, to dealSumFile. dealSumFile validates the summary and checks that the batch is not
 * already stored, then calls dealDetailFile. dealDetailFile fetches the matching detail file,
 * checks its record count and money total against the summary, and saves both through
 * EExitSumService. Failed checks and successful imports are reported by uploadResultFile as a
 * small JSON ".done" file in the confirm directory, and every local temporary file is deleted in
 * finally blocks.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.persistense.beans.EExit;
import com.privevia.selfclse.persistense.beans.EExitSum;
import com.privevia.selfclse.persistense.common.enums.HadCreateSendFileEnum;
import com.privevia.selfclse.persistense.service.EExitSumService;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import com.privevia.selfclse.timing.business.utils.FileUtil;
import com.privevia.selfclse.timing.business.utils.FtpUtil;
import com.privevia.selfclse.timing.business.utils.LineNumberReaderUtil;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHander;
import com.xxl.job.core.log.XxlJobLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * etc出口流水定时器
 */
@JobHander("downloadEExitJobHandler")
@Component
public class DownloadEExitJobHandler extends IJobHandler {
    private static final Logger log = LoggerFactory.getLogger(DownloadEExitJobHandler.class);
    @Value("${clse.ftp.server}")
    private String ip;

    @Value("${clse.ftp.port}")
    private int port;

    @Value("${clse.ftp.user}")
    private String user;

    @Value("${clse.ftp.password}")
    private String password;

    @Value("${clse.ftp.encoding}")
    private String encoding;

    /**
     * Remote directory that holds both the summary files and their detail files.
     */
    @Value("${clse.ftp.eexitPath}")
    private String eexitPath;

    /**
     * Remote directory that receives the ".done" result files.
     */
    @Value("${clse.ftp.uploadComfirmFiles}")
    private String uploadComfirmFiles;

    /**
     * Required prefix of every summary file name that execute picks up.
     */
    @Value("${clse.self.orgCode}")
    private String orgCode;

    /**
     * Local working directory for downloaded files and result files; each one is deleted after
     * use.
     */
    @Value("${clse.loaclTempPath}")
    private String loaclTempPath;

    /** 流水明细与流水汇总表的标识 */
    private final static String TABLE_NAME_TB_EEXITSUM = "_TB_EExitSum";

    /**
     * Used as a case-insensitive regex stem to derive the detail file name from the summary name.
     */
    private final static String TABLE_NAME_TB_EEXIT = "_TB_EExit";

    /**
     * Replaces the summary tag when building the result file name.
     */
    private static final String TABLE_NAME_SETTLEMENTDATA = "_SettlementData";

    /** 文件后缀 */
    private static final String SUFFIX_RESULT = ".done";

    private static final String SUFFIX_TXT = ".txt";

    /** 结果定义 */
    private static final Integer RESULT_SUCCESS = 1;

    private static final Integer RESULT_FAIL = 0;

    @Autowired
    private EExitSumService eExitSumService;

    @Override
    public ReturnT<String> execute(String... params) throws Exception {
        XxlJobLogger.log(">>>>>>>>start");
        // One connection per run, opened here and passed to every helper, so helpers never connect
        // on their own.
        FtpUtil ftpUtil = new FtpUtil(this.ip, this.user, this.password, this.port);
        try {
            ftpUtil.connectServer();
            //获取匹配的流水汇总文件
            String sumRegexStr = new StringBuilder("^").append(orgCode)
                    .append("_[0-9]{8,8}_[0-9]{10,14}_(TB_EExitSum|TB_EEXITSUM)[.]txt$").toString();
            // The pattern requires the orgCode prefix, an 8-digit date, a 10 to 14 digit batch
            // number and the summary tag in mixed or upper case, ending in ".txt".
            FTPFile[] ftpFiles = ftpUtil.getFileList(eexitPath,sumRegexStr);
            XxlJobLogger.log(">>>>>>>>>>可处理的文件数:{0}",ftpFiles.length);
            // Files are handled one after another; dealSumFile catches its own exceptions, so one
            // bad file does not stop the rest.
            for(int i=0;i<ftpFiles.length;i++){
                dealSumFile(ftpUtil,ftpFiles[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            XxlJobLogger.log(">>>>>>>>>>发生未知异常:{0}",e.getMessage());
            ftpUtil.closeServer();
            return ReturnT.FAIL;
        } finally {
            ftpUtil.closeServer();
        }
        XxlJobLogger.log(">>>>>>>>end");
        // A failed connection or listing fails the job; a failed file shows up in the job log and,
        // unless it failed with an exception, in its result file.
        return ReturnT.SUCCESS;
    }

    /**
     * Checks run in this order: download, at least one line after the header, no stored batch with
     * the same org, date and batch, and file name matching content. Only a true result from
     * dealDetailFile leads to a success file, because dealDetailFile uploads its own failure
     * results.
     */
    private void dealSumFile(FtpUtil ftpUtil,FTPFile ftpFile){
        String localFilePath = new StringBuilder(this.loaclTempPath).append(File.separator).append(ftpFile.getName()).toString();
        LineNumberReaderUtil lineNumberReaderUtil = null;
        // For example "ORG_d_b_TB_EExitSum.txt" becomes "ORG_d_b_TB_EExitSum", which is the base
        // name used for the result file.
        String fileNameNoSuffix = ftpFile.getName().replace(SUFFIX_TXT,"");
        try {
            boolean downFlag = ftpUtil.downLoadFile(ftpFile, this.loaclTempPath, eexitPath);
            if (!downFlag) {
                XxlJobLogger.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>file:{0},下载文件失败", ftpFile.getName());
                uploadResultFile(ftpUtil, fileNameNoSuffix, RESULT_FAIL, "下载文件失败");
                return;
            }
            // 获取文件的流水记录数
            long lineSize = FileUtil.getRecodeNum(localFilePath,encoding);
            // A count below 2 means the file holds at most the header line.
            if(lineSize<2){
                // 流水明细为空
                XxlJobLogger.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>file:{0},流水明细为空", ftpFile.getName());
                uploadResultFile(ftpUtil, fileNameNoSuffix, RESULT_FAIL, "文件流水为空");
                return;
            }
            //判断文件是否有处理
            String []fileNameParts = fileNameNoSuffix.replace(TABLE_NAME_TB_EEXITSUM,"").split("_");
            String orgId = fileNameParts[0];
            String statisDate = fileNameParts[1];
            Long batchNo = Long.valueOf(fileNameParts[2]);
            EExitSum oldEExitSum = eExitSumService.findByCondition(orgId,statisDate,batchNo);
            // An already imported batch gets no result file; the finally block still removes the
            // local copy.
            if(oldEExitSum!=null){
                // 该文件已处理
                XxlJobLogger.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>file:{0},该文件已处理", ftpFile.getName());
                return;
            }
            // 读取文件内容
            lineNumberReaderUtil = LineNumberReaderUtil.getInstance(localFilePath,encoding);
            // 读取头记录
            lineNumberReaderUtil.getLineNumberReader().readLine();
            // 读取汇总记录，个数只能为一个，多余的忽略
            String sumRecordInfo = lineNumberReaderUtil.getLineNumberReader().readLine();
            // 一条汇总记录
            String[] columnInfos = sumRecordInfo.split("\\t", -1);
            EExitSum eExitSum = new EExitSum();
            eExitSum.setOrgId(columnInfos[0]);
            // Dashes are removed so that a date written with separators compares equal to the
            // 8-digit date in the file name.
            eExitSum.setStatisDate(columnInfos[1].replace("-",""));
            eExitSum.setBatchNo(Long.valueOf(columnInfos[2]));
            eExitSum.seteExitCnt(Long.valueOf(columnInfos[3]));
            eExitSum.seteExitETCMoneySum(Long.valueOf(columnInfos[4]));
            //判断文件名的数据与内容是否相等
            if(!orgId.equals(eExitSum.getOrgId()) || !statisDate.equals(eExitSum.getStatisDate())
                    || !batchNo.equals(eExitSum.getBatchNo())){
                uploadResultFile(ftpUtil, fileNameNoSuffix, RESULT_FAIL, "文件名称数据与内容不一致");
                return;
            }
            // 处理流水明细文件
            boolean detailImported = dealDetailFile(ftpUtil,eExitSum,ftpFile.getName());
            // A false result needs nothing here: every failing path in dealDetailFile has already
            // uploaded its result or logged its exception.
            if(detailImported){
                uploadResultFile(ftpUtil, fileNameNoSuffix, RESULT_SUCCESS, "处理成功");
            }
        }catch (Exception e){
            e.printStackTrace();
            XxlJobLogger.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>file:{0},文件处理异常", ftpFile.getName());
            if(lineNumberReaderUtil!=null){
                lineNumberReaderUtil.close();
            }
            FileUtil.deleteFile(localFilePath);
            return;
        }finally {
            // This runs on every path, including the early returns, so the downloaded summary
            // never stays in the temp directory.
            if(lineNumberReaderUtil!=null){
                lineNumberReaderUtil.close();
            }
            FileUtil.deleteFile(localFilePath);
        }
    }

    /**
     * Returns true only after batchSave. Failures are reported under the summary's name, so one
     * result file covers the whole batch.
     */
    private boolean dealDetailFile(FtpUtil ftpUtil,EExitSum eExitSum,String sumFileName){
        // The detail file name is the summary name without the "Sum" of "_TB_EExitSum", in the
        // summary's own case ("_TB_EEXITSUM" gives "_TB_EEXIT"), fetched from the same FTP directory.
        String detailFileName = sumFileName.replaceAll("(?i)(" + TABLE_NAME_TB_EEXIT + ")Sum", "$1");
        String localFilePath = new StringBuilder(this.loaclTempPath).append(File.separator).append(detailFileName).toString();
        LineNumberReaderUtil lineNumberReaderUtil = null;
        // Derived from the summary name, not the detail name, so uploadResultFile can map it to
        // the result file name.
        String fileNameNoSuffix = sumFileName.replace(SUFFIX_TXT,"");
        try{
            boolean downFlag = ftpUtil.downLoadFile(detailFileName, this.loaclTempPath, eexitPath);
            if (!downFlag) {
                XxlJobLogger.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>file:{0},下载文件失败", detailFileName);
                uploadResultFile(ftpUtil, fileNameNoSuffix, RESULT_FAIL, "详情文件["+detailFileName+"]下载失败");
                return false;
            }
            // 获取文件的流水记录数
            long lineSize = FileUtil.getRecodeNum(localFilePath,encoding);
            if(lineSize<2){
                // 流水明细为空
                XxlJobLogger.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>file:{0},流水明细为空", detailFileName);
                uploadResultFile(ftpUtil, fileNameNoSuffix, RESULT_FAIL, "文件流水为空");
                return false;
            }
            // 判断文件的流水记录数与文件汇总的记录数是否相等
            if(!eExitSum.geteExitCnt().equals(lineSize-1)){
                XxlJobLogger.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>file:{0},文件流水条数与总数不一致", detailFileName);
                uploadResultFile(ftpUtil, fileNameNoSuffix, RESULT_FAIL, "文件流水条数与总数不一致");
                return false;
            }
            lineNumberReaderUtil = LineNumberReaderUtil.getInstance(localFilePath,encoding);
            // 读取头记录
            lineNumberReaderUtil.getLineNumberReader().readLine();
            // 逐行读取流水明细记录
            List<EExit> list = new ArrayList<>();
            Date insertTime = new Date();
            Long sumMoney = 0L;
            // Reads the lines after the header, from 2 up to lineSize; the count check above has
            // already matched lineSize-1 to the summary count.
            for(int i=2;i<=lineSize;i++){
                String recordInfo = lineNumberReaderUtil.getLineNumberReader().readLine();
                String[] columnInfos = recordInfo.split("\\t",-1);
                EExit eExit = new EExit();
                eExit.setListNo(columnInfos[0]);
                eExit.setBatchNo(Long.valueOf(columnInfos[1]));
                eExit.setEexitType(Integer.valueOf(columnInfos[2]));
                eExit.setInLaneType(columnInfos[3]);
                eExit.setInroadNo(columnInfos[4]);
                eExit.setInStationNo(columnInfos[5]);
                eExit.setInStationName(columnInfos[6]);
                eExit.setInLaneNo(columnInfos[7]);
                eExit.setInOpTime(DateUtil.stringToDate(columnInfos[8],DateUtil.FORMAT_YYYY_MM_DD_HH_MM_SS));
                eExit.setLaneType(columnInfos[9]);
                eExit.setRoadNo(columnInfos[10]);
                eExit.setStationID(columnInfos[11]);
                eExit.setStationName(columnInfos[12]);
                eExit.setLaneNo(columnInfos[13]);
                eExit.setVehType(Integer.valueOf(columnInfos[14]));
                eExit.setVehPlate(columnInfos[15]);
                eExit.setOpTime(DateUtil.stringToDate(columnInfos[16],DateUtil.FORMAT_YYYY_MM_DD_HH_MM_SS));
                eExit.setClearTargetDate(columnInfos[17]);
                eExit.setPayCardID(columnInfos[18]);
                eExit.setPayCardType(Integer.valueOf(columnInfos[19]));
                eExit.setCardAreaNo(columnInfos[20]);
                eExit.setEtcTradeNo(columnInfos[21]);
                eExit.setPreBalance(Long.valueOf(columnInfos[22]));
                eExit.setPayCardBalance(Long.valueOf(columnInfos[23]));
                // The running total is compared with the summary's money sum after the loop.
                long etcMoney = Long.valueOf(columnInfos[24]);
                sumMoney = sumMoney + etcMoney;
                eExit.setEtcMoney(etcMoney);
                eExit.setPdIscountToll(Long.valueOf(columnInfos[25]));
                eExit.setPayCardDiscount(Short.valueOf(columnInfos[26]));
                eExit.setEtcTac(columnInfos[27]);
                eExit.setTradType(columnInfos[28]);
                eExit.setEtcTermCode(columnInfos[29]);
                eExit.setEtcTermTradNo(columnInfos[30]);
                eExit.setObuAreaNo(columnInfos[31]);
                eExit.setObuId(columnInfos[32]);
                eExit.setInsertTime(insertTime);
                eExit.setHadCreateSendFile(HadCreateSendFileEnum.NOT_CREATE.getCode());
                eExit.setOrgId(eExitSum.getOrgId());
                eExit.setStatisDate(eExitSum.getStatisDate());
                // The summary's org, date and batch overwrite the row values, so the batch from
                // column 1 is replaced; parsing it still throws on a non-numeric value.
                eExit.setBatchNo(eExitSum.getBatchNo());
                // 支付卡号为空时从OBU编号中截取支付机构
                if(StringUtils.isBlank(columnInfos[18])){
                    eExit.setPayOrgId(columnInfos[32].substring(10,12));
                }else{
                    eExit.setPayOrgId(columnInfos[18].substring(6,8));
                }
                list.add(eExit);
            }
            // 判断总金额是否相等
            if(!sumMoney.equals(eExitSum.geteExitETCMoneySum())){
                XxlJobLogger.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>file:{0},文件流水金额与总金额不一致", detailFileName);
                uploadResultFile(ftpUtil, fileNameNoSuffix, RESULT_FAIL, "文件流水金额与总金额不一致");
                return false;
            }
            // 计入到数据库，汇总和明细要在同一事务进行
            eExitSum.setInsertTime(insertTime);
            // The summary and all rows are passed together. Once saved, the summary lookup in
            // dealSumFile is what skips this batch on later runs.
            eExitSumService.batchSave(eExitSum,list);
            list.clear();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            XxlJobLogger.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>file:{0},文件处理异常", detailFileName);
            if(lineNumberReaderUtil!=null){
                lineNumberReaderUtil.close();
            }
            FileUtil.deleteFile(localFilePath);
            return false;
        }finally {
            if(lineNumberReaderUtil!=null){
                lineNumberReaderUtil.close();
            }
            FileUtil.deleteFile(localFilePath);
        }
    }

    /**
     * Writes a one-line JSON object with "code", "Description" and "HandleDate" fields and uploads
     * it. Any error here is only logged, so the caller's flow continues either way.
     */
    private void uploadResultFile(FtpUtil ftpUtil,String fileName,Integer result,String msg){
        // For example, "X_..._TB_EExitSum" (in either case) becomes "X_..._SettlementData.done" in
        // the confirm directory.
        String reslutFileName = new StringBuilder(fileName.replaceAll("(?i)" + TABLE_NAME_TB_EEXITSUM,TABLE_NAME_SETTLEMENTDATA)).append(SUFFIX_RESULT).toString();
        String reslutFilePath = new StringBuilder(this.loaclTempPath).append(File.separator).append(reslutFileName).toString();
        try {
            File reslutFile = new File(reslutFilePath);
            FileUtil.createFile(reslutFile);
            // The handling time uses the same date-time format as the detail records.
            String handleDate = DateUtil.format(new Date(), DateUtil.FORMAT_YYYY_MM_DD_HH_MM_SS);
            String content = new StringBuilder("{\"code\":").append(result).append(",\"Description\":\"").append(msg)
                    .append("\",\"HandleDate\":\"").append(handleDate).append("\"}").toString();
            FileUtil.writeContentToFile(content, reslutFilePath, encoding);
            // Uploads the file by name from the local temp directory into the confirm directory;
            // the finally block then deletes the local copy.
            ftpUtil.upLoadFile(reslutFileName, this.loaclTempPath, uploadComfirmFiles);
        } catch (Exception e) {
            e.printStackTrace();
            log.error(">>>>>>>>>>>>>>>>>>>>>>>>上传结果文件错误fileName:{},result:{},msg:{}",fileName,result,msg);
            FileUtil.deleteFile(reslutFilePath);
            return;
        } finally {
            FileUtil.deleteFile(reslutFilePath);
        }
    }
}
