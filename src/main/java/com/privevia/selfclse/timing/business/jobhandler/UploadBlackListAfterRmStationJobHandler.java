/*
 * Scheduled job that uploads card/OBU blacklist records not yet sent, as one JSON file, and
 * records the upload. execute selects records from CardObuBlackService up to an end time (now, or
 * a yyyyMMddHHmmss parameter), maps each to ORG_CARDOBU_BLACK stamped with the configured orgCode,
 * and hands the list to CreatAndUpload. That method writes the list to a file under loaclTempPath
 * and posts it to bankApiUrl with bankApiAuth. Only on HTTP 200 does it save a SendClesMonitor
 * record through saveMonitorAndUpdateBlackState. The same endTime serves as query cutoff, file
 * name timestamp and monitor dates.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.persistense.beans.CardObuBlackInfo;
import com.privevia.selfclse.persistense.beans.SendClesMonitor;
import com.privevia.selfclse.persistense.common.enums.SendFileTypeEnum;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.service.CardObuBlackService;
import com.privevia.selfclse.persistense.service.SendClesMonitorService;
import com.privevia.selfclse.timing.business.dto.enums.ORG_CARDOBU_BLACK;
import com.privevia.selfclse.timing.business.utils.ClseHttpFileReponse;
import com.privevia.selfclse.timing.business.utils.ClseHttpRequestUtil;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import com.privevia.selfclse.timing.business.utils.JsonUtils;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHander;
import com.xxl.job.core.log.XxlJobLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 全量黑名单上传
 */
@JobHander(value="uploadBlackListAfterRmStationJobHandler")
@Component
public class UploadBlackListAfterRmStationJobHandler extends IJobHandler{

	private static Logger logger = LoggerFactory.getLogger(UploadBlackListAfterRmStationJobHandler.class);
	/* 上传url */
	@Value("${clse.bankapi.upload.url}")
	private String bankApiUrl;
	/* 文件生成本地路径 */
	@Value("${clse.loaclTempPath}")
	private String loaclTempPath;
	/* 机构号 */
	@Value("${clse.self.orgCode}")
	private String orgCode;
	/* auth认证码 */
	@Value("${clse.bankapi.auth}")
	private String bankApiAuth;
	/* 文件名前缀 */
	private static final String PREFIX = "BASIC_CARDOBUBLACKLIST_REQ_";
	/* 文件名后缀 */
    private static final String SUFFIX_JSON = ".json";
	
	@Autowired
	private CardObuBlackService cardObuBlackService;
	@Autowired
	private SendClesMonitorService sendClesMonitorService;

	@Override
	public ReturnT<String> execute(String... params) throws Exception {
		XxlJobLogger.log(">>>>>>>>start");
		XxlJobLogger.log(">>>>>>>>获取卡信息接口,支持参数格式yyyyMMddHHmmss");
		// Any exception, from parsing the parameter through the upload, is caught here, so the job
		// reports FAIL rather than throwing.
		try {
			Date endTime = new Date();
			if(params !=null && params.length >0) {
				// The parsed time becomes both the cutoff passed to the query and the timestamp in
				// the file name.
				endTime = DateUtil.parseDateFormat(params[0],DateUtil.FORMAT_YYYYMMDDHHMMSS);
			}
			//查询
			List<CardObuBlackInfo> cardObuBlackList = cardObuBlackService.findCardObuBlackInfo(null, endTime, SendStatusEnum.NOT_SEND.getCode());
			//拆分
			List<ORG_CARDOBU_BLACK> uploadCardObuBlackInfos = new ArrayList<ORG_CARDOBU_BLACK>();
			// Null creation times become empty strings rather than nulls in the uploaded JSON; the
			// other fields are copied as they are.
			for (CardObuBlackInfo orig : cardObuBlackList) {
				ORG_CARDOBU_BLACK uploadCardObuBlackInfo = new ORG_CARDOBU_BLACK();
				Date cardBlackListCreationTime = orig.getCardBlackListCreationTime();
				Date obuBlackListCreationTime = orig.getObuBlackListCreationTime();
	            uploadCardObuBlackInfo.setOrgid(orgCode);
	            uploadCardObuBlackInfo.setCardBlackListCreationTime(cardBlackListCreationTime != null ? DateUtil.format( cardBlackListCreationTime, DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS): "");
	            uploadCardObuBlackInfo.setObuBlackListCreationTime(obuBlackListCreationTime != null ? DateUtil.format( obuBlackListCreationTime, DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS): "");
	            uploadCardObuBlackInfo.setCardBlackListType(orig.getCardBlackListType());
	            uploadCardObuBlackInfo.setObuBlackListType(orig.getObuBlackListType());
	            uploadCardObuBlackInfo.setCardId(orig.getCardId());
	            uploadCardObuBlackInfo.setObuId(orig.getObuId());
	            uploadCardObuBlackInfo.setObuSign(orig.getObuSign());
	            uploadCardObuBlackInfo.setUserType(orig.getUserType());
	            uploadCardObuBlackInfo.setStatus(orig.getStatus());
	            uploadCardObuBlackInfos.add(uploadCardObuBlackInfo);
			}
			//生成文件
			if(uploadCardObuBlackInfos ==null || uploadCardObuBlackInfos.size()== 0) {
				XxlJobLogger.log(">>>>>>>>没有符合的数据上传");
				return ReturnT.SUCCESS;
			}
			CreatAndUpload(uploadCardObuBlackInfos, endTime);
		} catch (Exception e) {
			e.printStackTrace();
			XxlJobLogger.log(">>>>>>>>>>发生未知异常:{0}", e.getMessage());
			return ReturnT.FAIL;
		}
		XxlJobLogger.log(">>>>>>>>end");
		return ReturnT.SUCCESS;
	}
	
	/**
	 * Failures here, a non-200 answer included, are rethrown, so execute returns FAIL.
	 */
	private void CreatAndUpload(List<ORG_CARDOBU_BLACK> fileBlackList, Date endTime) throws Exception {
		// The name is PREFIX, orgCode, "_", endTime down to milliseconds and ".json"; it is later
		// stored on the monitor record.
		StringBuilder fileName = new StringBuilder();
        try {
        	//获取文件名称
        	fileName.append(PREFIX).append(orgCode).append("_").append(DateUtil.format(endTime, DateUtil.FORMAT_YYYYMMDDHHMMSSSSS)).append(SUFFIX_JSON);
            //获取文件完整路径
        	StringBuilder filePath = new StringBuilder();
        	// filePath keeps the trailing separator and is stored on its own as sendFilePath,
        	// while fileUrl joins it with the name for writing and sending.
        	filePath.append(loaclTempPath).append(File.separator);
        	String fileUrl = new StringBuilder(filePath.toString()).append(fileName.toString()).toString();
        	//创建json文件并写入数据
        	File jsonFile = new File(fileUrl);
			// The whole list goes into one JSON file, and sendReqFile is then given its path,
			// fileUrl.
			JsonUtils.writeValue(jsonFile, fileBlackList);
          	//发送文件给银行
        	ClseHttpFileReponse clseHttpFileReponse = ClseHttpRequestUtil.sendReqFile(bankApiUrl, fileUrl, bankApiAuth);
//        	如果返回值不是200则上传失败
        	if(!clseHttpFileReponse.getStatusCode().equals(200)) {
        		// Any status other than 200 becomes an IOException carrying the code, so no
        		// monitor record is written for a failed upload.
        		logger.error("上传黑名单失败，clseHttpFileReponse：{}", clseHttpFileReponse);
        		XxlJobLogger.log(">>>>>>>>>>发生未知异常:{0}",clseHttpFileReponse);
        		throw new IOException("上传黑名单失败:" + clseHttpFileReponse.getStatusCode());
        	}else {
//        		success:成功上传，写发送监测表记录
        		logger.error("成功上传黑名单");
        		XxlJobLogger.log("成功上传黑名单");
        		
        		//--生成文件记录 写入卡id，obuid，是否发送 修改发送状态
        		SendClesMonitor sendClesMonitor = new SendClesMonitor();
        		DateUtil.addDay(endTime, -1, (short) 2);
        		// The monitor record's insert time and send time both come from endTime, so a run
        		// with a parameter records that time rather than the clock.
        		sendClesMonitor.setInsertTime(endTime);		//发送日期
        		sendClesMonitor.setOrgid(orgCode);  			//机构号
        		sendClesMonitor.setVersion(DateUtil.format(endTime, DateUtil.FORMAT_YYYYMMDD)); //文件版本号
        		sendClesMonitor.setSendFileName(fileName.toString()); 	//发送文件名称
        		sendClesMonitor.setSendFilePath(filePath.toString());	//发送路径
        		sendClesMonitor.setSendFileTime(endTime);				//发送文件时间
        		// The record is marked ALL_BLACK_LIST, HAD_SEND and not empty, since this branch
        		// is reached only after a 200 answer for a non-empty list.
        		sendClesMonitor.setSendFileType(SendFileTypeEnum.ALL_BLACK_LIST.getCode());		//发送文件类型
        		sendClesMonitor.setSendStatus(SendStatusEnum.HAD_SEND.getCode());					//发送状态
        		sendClesMonitor.setIsEmptyFile(SendClesMonitor.IsEmptyFileEnum.NOT.getCode());								//是否空文件
        		
        		// endTime is passed here as well, the same cutoff that selected the uploaded
        		// records.
        		sendClesMonitorService.saveMonitorAndUpdateBlackState(sendClesMonitor, null, null, endTime);
        	}
        } catch (Exception e) {
        	// The exception is printed here and again in execute before FAIL is returned.
        	e.printStackTrace();
        	throw e;
        }
	}

}
