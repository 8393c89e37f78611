/*
 * Uploads the daily pay-deduction results for one day (the version, in yyyyMMdd form), or for each
 * missing day in turn, to a remote API as a zip of JSON files. For each day, doBusiness loads that
 * day's transactions, writes them as JSON files of at most 10000 records each, zips them, sends
 * the zip, and stores the returned file in the temp directory. It then checks the returned file's
 * MD5 against the MD5 in the response and parses the file. Monitor records of this file type hold
 * the progress: execute resumes after the highest recorded version, and doBusiness skips a day
 * already recorded with a non-empty file.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.privevia.selfclse.persistense.beans.DeductionTransactionInfo;
import com.privevia.selfclse.persistense.beans.SendClesMonitor;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.service.DeductionTransactionInfoService;
import com.privevia.selfclse.persistense.service.RuleService;
import com.privevia.selfclse.persistense.service.SendClesMonitorService;
import com.privevia.selfclse.timing.business.dto.BANK_PAY_DEDUCTIONRECORD;
import com.privevia.selfclse.timing.business.dto.BANK_PAY_HEAD;
import com.privevia.selfclse.timing.business.dto.ETCTS_PR_RES;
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
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 功能描述：上传划账结果文件定时任务
 */
@JobHander(value = "uploadPayDeductionResultJobHandler")
@Component
public class UploadPayDeductionResultJobHandler extends IJobHandler {
	private static final Logger log = LoggerFactory.getLogger(UploadPayDeductionResultJobHandler.class);

    private static final int MAXJSONFILESIZE = 10000;

	@Value("${clse.bankapi.upload.url}")
	private String bankApiUrl;
	@Value("${clse.loaclTempPath}")
	private String loaclTempPath;
	@Value("${clse.self.orgCode}")
	private String orgCode;
	@Value("${clse.bankapi.auth}")
	private String confAuth;

	@Autowired
	private DeductionTransactionInfoService deductionTransactionInfoService;
	@Autowired
	private SendClesMonitorService sendClesMonitorService;
	@Autowired
	private RuleService ruleService;

	@Override
	public ReturnT<String> execute(String... params) throws Exception {
		XxlJobLogger.log(">>>>>>>>start");
		// isBusiness stays true when no version is passed, and the job then catches up from the last
		// recorded version.
		String currenVersion="";
		boolean isBusiness=true;
		Date now=new Date();
		if(null!=params&&params.length>0){
			currenVersion=params[0];
			isBusiness=false;
		}
		// This may be blank when no record of this type exists; getNextVersion then starts from
		// yesterday.
		String maxVersion=sendClesMonitorService.getMaxVersion(SendClesMonitor.SendFileTypeEnum.PAY_DEDUCTION_RESULT_UPLOAD.getCode());
		boolean isContinue=true;//继续执行标志
		if(isBusiness){
			currenVersion = getNextVersion(maxVersion);
			// yyyyMMdd strings sort in the same order as their numeric values, so comparing them
			// as longs runs the loop up to yesterday and never for today.
			while(isContinue&&Long.valueOf(DateUtil.format(now,DateUtil.FORMAT_YYYYMMDD)).compareTo(Long.valueOf(currenVersion))>0){
				XxlJobLogger.log(">>>>>>>>currenVersion:{0}",currenVersion);
				// A false result ends the loop, so later days are not sent after a failed one. No
				// monitor is saved for the failed day, so the next run starts again from that day.
				isContinue=doBusiness(currenVersion);
				currenVersion = getNextVersion(currenVersion);
			}
		}else{
			// A manual run ignores the result and may target any version, including today or a
			// future day.
			doBusiness(currenVersion);
		}
		XxlJobLogger.log(">>>>>>>>end");
		return ReturnT.SUCCESS;
	}

	private boolean doBusiness(String version){
		String zipFileName = new StringBuilder("ETCTS_DR_REQ_").append(orgCode).append("_")
				.append(version).append(".zip").toString();
		String zipUrl= new StringBuilder(loaclTempPath) .append(File.separator)
				.append(zipFileName).toString();
		List<String> jsonList=new ArrayList<>(16);
		String resFilePath="";
		try {
			List<SendClesMonitor> monitors=sendClesMonitorService.findByCondition(orgCode,version,
					SendClesMonitor.SendFileTypeEnum.PAY_DEDUCTION_RESULT_UPLOAD.getCode());
			// Only the first record's flag is checked. A day that was saved with an empty file is
			// therefore queried and sent again.
			if(CollectionUtils.isNotEmpty(monitors)&&monitors.get(0).getIsEmptyFile().equals(SendClesMonitor.IsEmptyFileEnum.NOT.getCode())){//已经存在文件不用重新生成
				XxlJobLogger.log(">>>>>>>>已经存在文件不用生成version:{0}",version);
				return true;
			}
			List<DeductionTransactionInfo> list=deductionTransactionInfoService.findByDateVersion(version);
			// chunkSize is the length of the current chunk. For example, 25000 records give chunks
			// of 10000, 10000 and 5000.
			int chunkSize=MAXJSONFILESIZE;
			int listSize=CollectionUtils.isEmpty(list)?0:list.size();
			for(int i=0;i<listSize;i+=MAXJSONFILESIZE){
				if(i+MAXJSONFILESIZE>listSize){
					chunkSize=listSize-i;
				}
				// newList is a view of list covering indexes i to i+chunkSize-1.
				List<DeductionTransactionInfo> newList=list.subList(i,i+chunkSize);
				BANK_PAY_HEAD head=new BANK_PAY_HEAD();
				head.setCount(newList.size());
				Long money=newList.stream().mapToLong(DeductionTransactionInfo::getFee).summaryStatistics().getSum();

				List<BANK_PAY_DEDUCTIONRECORD> detailList=new ArrayList<>();
				BANK_PAY_DEDUCTIONRECORD detail=null;
				for(DeductionTransactionInfo info:newList){
					detail=new BANK_PAY_DEDUCTIONRECORD();
					detail.setFee(info.getFee());
					detail.setId(info.getListNo());
					detail.setTransTime(DateUtil.format(info.getTransTime(),DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS));
					detailList.add(detail);
				}

				// Each chunk gets its own message id, which is used both in the header and in the
				// JSON file name. This keeps the file names of one version distinct.
				String messageId=ruleService.generateMessageId("1");
				head.setOrgid(orgCode);
				head.setMessageid(Long.valueOf(messageId));
				head.setAmount(money);
				head.setDeductionRecord(detailList);
				String jsonFileName=new StringBuilder(orgCode).append("_").append(messageId)
						.append("_").append(version).append(".json").toString();
				String jsonUrl = new StringBuilder(loaclTempPath) .append(File.separator)
                        .append(jsonFileName).toString();
				File jsonFile=new File(jsonUrl);
				JsonUtils.writeValue(jsonFile,head);
                jsonList.add(jsonFileName);
				XxlJobLogger.log("生成json文件所在路径：{0}",jsonUrl);
			}
			// With no records, no JSON, zip or upload is made, but the day is still saved as sent
			// with the empty flag.
			Integer isEmptyFile=SendClesMonitor.IsEmptyFileEnum.YES.getCode();
            //生成ZIP
            if(!jsonList.isEmpty()){
                isEmptyFile=SendClesMonitor.IsEmptyFileEnum.NOT.getCode();
                File zipFile=new File(zipUrl);
                // jsonList holds bare file names, so the temp directory is passed separately as
                // their base.
                ZipMultiFile.zipFiles(jsonList.toArray(new String[jsonList.size()]),
                        zipFile,new StringBuilder(loaclTempPath) .append(File.separator).toString());
                //上传划账结果文件至清分api
                ClseHttpFileReponse clseHttpFileReponse=ClseHttpRequestUtil.sendReqFile(bankApiUrl,zipUrl,confAuth);
                // Any status other than 200 returns false before a monitor is saved, so the day
                // counts as not sent.
                if(!clseHttpFileReponse.getStatusCode().equals(200)){
                    XxlJobLogger.log("调用清分api上传划账结果文件失败，version:{0},clseHttpFileReponse：{1}",version,clseHttpFileReponse);
                    return false;
                }
                String resPath=new StringBuilder(loaclTempPath).append(File.separator).append(clseHttpFileReponse.getFileName()).toString();
                // The file name comes from the response. A name such as "../x", or an empty name
                // that resolves to the directory itself, is rejected before anything is written.
                if(!isInsideDir(loaclTempPath,resPath)){
                    XxlJobLogger.log("清分api返回文件名不在本地目录内，version:{0},fileName:{1}",version,clseHttpFileReponse.getFileName());
                    return false;
                }
                resFilePath=resPath;
                byte[] bytes=clseHttpFileReponse.getFileByte();
                //接收文件到本地
                String path = ZipMultiFile.convertFile(bytes, resFilePath);
                // The bytes are read back from the path that convertFile returns, and that same
                // data is hashed and parsed below.
                byte buff[] = FileUtils.getContent(path);
                String orginaltoMD5="";
                try {//获取文件流的MD5
                    orginaltoMD5=MD5Util.encodeMD5Hex(buff);
                } catch (Exception e) {
                    log.error("文件名参数:[{}],MD5加密异常",resFilePath);
                }
                // The response MD5 is upper-cased, so encodeMD5Hex must return upper-case hex for
                // a match. If hashing threw, orginaltoMD5 is still "" and this check fails.
                if(!clseHttpFileReponse.getBinfileMd5().toUpperCase().equals(orginaltoMD5)){
                    log.error("上传划账结果文件至清分失败，返回文件MD5：{}，文件流MD5：{}",clseHttpFileReponse.getBinfileMd5(),orginaltoMD5);
                    return false;
                }
                //解析返回内容
                String jsonStr= new String(buff, Charset.forName("utf-8"));
                ETCTS_PR_RES res = JsonUtils.readValue(jsonStr, new TypeReference<ETCTS_PR_RES>() {});
                log.info("上传划账结果文件至清分，返回内容:{}",res);
                // Only a null result is treated as failure; the fields of the parsed response are
                // not inspected.
                if(res==null){
					log.error("上传划账结果文件至清分，返回内容为空resFileName:{}",resFilePath);
					return false;
				}
            }
            // This is reached only after every check has passed, or when there were no records.
            // Its version is what getMaxVersion later reports.
            SendClesMonitor monitor=new SendClesMonitor();
            monitor.setInsertTime(new Date());
            monitor.setIsEmptyFile(isEmptyFile);
            monitor.setOrgid(orgCode);
            monitor.setSendFileName(zipFileName);
            monitor.setSendFilePath(zipUrl);
            monitor.setSendFileType(SendClesMonitor.SendFileTypeEnum.PAY_DEDUCTION_RESULT_UPLOAD.getCode());
            monitor.setSendStatus(SendStatusEnum.HAD_SEND.getCode());
            monitor.setVersion(version);
            sendClesMonitorService.save(monitor);
            log.info("上传划账结果文件至清分成功version:{}",version);
		} catch (Exception e) {
			e.printStackTrace();
			XxlJobLogger.log("上传划账结果文件至清分发生异常,version:{0},error:{1}",version,e.getMessage());
			// On an exception the zip is removed as well. On the other paths it is kept; its path
			// is stored in the monitor only when the day is saved.
			FileUtil.deleteFile(zipUrl);
			FileUtil.deleteFile(resFilePath);
			for(String jsonFileName:jsonList) {
				FileUtil.deleteFile(new StringBuilder(loaclTempPath).append(File.separator).append(jsonFileName).toString());
			}
			return false;
		}finally{
			// This runs after every return, including the early false ones and the one in the
			// catch. resFilePath is still "" when the failure came before the response name was
			// checked.
			FileUtil.deleteFile(resFilePath);
			for(String jsonFileName:jsonList) {
				FileUtil.deleteFile(new StringBuilder(loaclTempPath) .append(File.separator).append(jsonFileName).toString());
			}

		}
		return true;
	}

	/**
	 * The separator is appended and both paths are normalized, so "a/../b" style names are
	 * resolved first. Path.startsWith compares whole name elements, so "/tmp/dirX" is not inside
	 * "/tmp/dir".
	 */
	private static boolean isInsideDir(String dir, String file){
		Path base=Paths.get(dir+File.separator).toAbsolutePath().normalize();
		Path target=Paths.get(file).toAbsolutePath().normalize();
		return target.startsWith(base)&&!target.equals(base);
	}

	/**
	 * 根据最大版本计算获取下一个版本号
	 * @param version
	 * @return
	 */
	private String getNextVersion(String version){
		// With no recorded version, processing starts at the day before the current date.
		if(StringUtils.isBlank(version)){
			Date now=new Date();
			return DateUtil.format(DateUtil.addDay(now, -1, (short) 2), DateUtil.FORMAT_YYYYMMDD);
		}else{
			Date versionDate=DateUtil.stringToDate(version, DateUtil.FORMAT_YYYYMMDD);
			Date nextVersionDate=DateUtil.addDay(versionDate, 1, (short) 2);
			return DateUtil.format(nextVersionDate,DateUtil.FORMAT_YYYYMMDD);
		}
	}
}
