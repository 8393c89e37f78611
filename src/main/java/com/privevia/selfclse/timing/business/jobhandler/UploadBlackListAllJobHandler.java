/*
 * Scheduled job that exports black list rows from a window ending now to a tab-separated text
 * file, uploads it to FTP and records the send. A check of the send-monitor table for today's
 * entry guards the export. execute opens the FTP connection, reads the rows and looks up monitor
 * rows by orgCode, today's date and the ALL_BLACK_LIST type. It calls CreatAndUpload only when
 * rows exist and no monitor row is found. CreatAndUpload writes, uploads, saves a monitor row,
 * updates the black list state and deletes the local file. Any exception makes the run return
 * FAIL, and the FTP connection is closed on every path.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.persistense.beans.CardObuBlackInfo;
import com.privevia.selfclse.persistense.beans.SendClesMonitor;
import com.privevia.selfclse.persistense.common.enums.SendFileTypeEnum;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.service.CardObuBlackService;
import com.privevia.selfclse.persistense.service.SendClesMonitorService;
import com.privevia.selfclse.timing.business.dto.enums.BlackListEnum;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import com.privevia.selfclse.timing.business.utils.FileUtil;
import com.privevia.selfclse.timing.business.utils.FtpUtil;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHander;
import com.xxl.job.core.log.XxlJobLogger;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/***定时任务（查询表中全量数据，存入指定txt文件中后上传到ftp,并更新同步状态）**/
@JobHander("uploadBlackListAllJobHandler")
@Component
public class UploadBlackListAllJobHandler extends IJobHandler{
	
	private static Logger logger = LoggerFactory.getLogger(UploadBlackListAllJobHandler.class);
	
	/**
	 * FTP connection settings; ip, user, password and port are passed to the FtpUtil constructor
	 * at the start of each run.
	 */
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
	
	/**本地文件临时存放路径**/
	@Value("${clse.loaclTempPath}")
	private String loaclTempPath;
	
	@Value("${clse.ftp.uploadComfirmFiles}")
	private String uploadComfirmFiles;
	
	/***机构代码**/
	@Value("${clse.self.orgCode}")
	private String orgCode;
	
	/**有效期**/
	@Value("${clse.slef.expireTime}")
	private String expireTime;
	
	/**ftp上存放黑名单文件夹路径**/
	@Value("${clse.ftp.allBlackPath}")
	private String allBlackPath;

	
	/**黑名单表名**/
	private static final String TABLE_NAME_TB_CARDBLACKLIST_ALL = "_TB_CardBlackList_All";
	
	/**临时文本文件格式**/
	private static final String SUFFIX_TXT = ".txt";
	
	@Autowired
	private CardObuBlackService cardObuBlackService;
	
	@Autowired
	private SendClesMonitorService sendClesMonitorService;
	
	@Override
	public ReturnT<String> execute(String... params) throws Exception {
		XxlJobLogger.log(">>>>>>>>start");
		// A fresh FtpUtil is built per run, so no connection is shared between runs or with the
		// incremental job.
		FtpUtil ftpUtil = new FtpUtil(ip,user,password,port);
		try {
			// Connecting comes before any query, so an unreachable server fails the run before the
			// database is read.
			ftpUtil.connectServer();
			//1.查询同步信息表黑名单同步全量数据
			Date endDate = new Date();
			// The window start is derived from endDate by DateUtil.addDay, and both bounds go to
			// the query with a null status. CreatAndUpload recomputes the start the same way for
			// the state update.
			Date startDate = DateUtil.addDay(endDate,-1,(short) 2);
			//查询初始的黑名单数据
			List<CardObuBlackInfo> cardObuBlackList = cardObuBlackService.findCardObuBlackInfo(startDate, endDate,null);
			//查询同步信息表黑名单同步全量数据(每天只走一次)
			List<SendClesMonitor> sendClesMonitorList = sendClesMonitorService.findByCondition(orgCode, DateUtil.format(new Date(),DateUtil.FORMAT_YYYYMMDD), SendFileTypeEnum.ALL_BLACK_LIST.getCode());
			//黑名单与同步信息表进行比对，然后同步文件
			if(cardObuBlackList.size() > 0 && sendClesMonitorList.size() == 0){
				//生成文件并且上传到ftp上
				CreatAndUpload(ftpUtil, cardObuBlackList, endDate);
				// Logs the full list of exported rows, so log size grows with the row count.
				logger.info(">>>>>>>>符合全量的数据{}",cardObuBlackList);
			}
		
		} catch (Exception e) {
			// The message goes to the job log and FAIL is returned; the finally block still runs
			// before the method exits.
			e.printStackTrace();
			XxlJobLogger.log(">>>>>>>>>>发生未知异常:{0}",e.getMessage());
			ftpUtil.closeServer();
			return ReturnT.FAIL;
		}finally {
			ftpUtil.closeServer();
		}
		// Reached also when nothing was exported, either because no rows matched or because
		// today's monitor row already exists; both cases return SUCCESS.
		XxlJobLogger.log(">>>>>>>>end");
		return ReturnT.SUCCESS;
	}
	
	/**
	 * 生成黑名单文件，并上传
	 * @param ftpUtil	ftp工具类
	 * @param fileBlackList	符合条件的黑名单数据
	 * @param endTime 结束时间
	 */
	private void CreatAndUpload(FtpUtil ftpUtil, List<CardObuBlackInfo> fileBlackList,Date endTime) throws Exception {
		// The name is orgCode, "_", today formatted with FORMAT_YYYYMMDD, then "_" and the table
		// constant, which itself starts with "_". For orgCode "A1" that gives "A1_" + date +
		// "__TB_CardBlackList_All.txt". The same name is built on every run of a given day.
		StringBuilder fileName = new StringBuilder();
		Date nowDate = new Date();
		fileName.append(orgCode).append("_").append(DateUtil.format(nowDate,DateUtil.FORMAT_YYYYMMDD)).append("_").append(
						TABLE_NAME_TB_CARDBLACKLIST_ALL).append(SUFFIX_TXT);
		
		// filePath ends with File.separator, so fileUrl is a plain concatenation, and upLoadFile
		// receives the directory and the bare file name separately.
		StringBuilder filePath = new StringBuilder();
		
		/**本地文件路径**/
		filePath.append(loaclTempPath).append(File.separator);
		//具体到文件名
		String fileUrl = filePath.toString()+fileName.toString();
		
		// The steps run in order: write the file, upload it, then save the monitor row and update
		// the black list state. Any exception skips the save and is rethrown, so execute returns
		// FAIL. In both cases the local file is deleted.
		try {
			SendClesMonitor sendClesMonitor = new SendClesMonitor();
			//创建文件
			FileUtil.createFile(new File(fileUrl));
			//txt中首行即最顶部信息
			List<String> keyList = BlackListEnum.showAllKey();
			// The header line is each key from BlackListEnum.showAllKey followed by a tab, in that
			// enum's order.
			StringBuilder contentTitle = new StringBuilder();
			for (String key : keyList) {
				contentTitle.append(key).append("\t");
			}
			//初始化内容
			StringBuilder content = new StringBuilder();
			// Rows keep the order of the list returned by findCardObuBlackInfo.
			for (CardObuBlackInfo blackInfo:fileBlackList) {
				// A null creation time or insert time becomes an empty field rather than failing.
				// A card ID of "0123456789AB" gives "89" as the fourth field.
				Date businessDate = blackInfo.getCardBlackListCreationTime();
				Date occurTime = blackInfo.getInsertTime();
				// Each row has 10 fields, and each field is followed by a tab. The fourth field is
				// characters 8 and 9 of the card ID. A non-blank card ID shorter than 10
				// characters throws, which drops the whole file.
				content.append(orgCode).append("\t")
				.append((businessDate != null)?DateUtil.format(businessDate,DateUtil.DATETIME_DEFAULT_PATTERN):"").append("\t")
				.append((StringUtils.isBlank(blackInfo.getCardId()))?"":blackInfo.getCardId()).append("\t")
				.append((StringUtils.isBlank(blackInfo.getCardId()))?"":blackInfo.getCardId().substring(8,10)).append("\t")
				.append((blackInfo.getCardBlackListType() != null)?blackInfo.getCardBlackListType():"").append("\t")
				.append((occurTime != null)?DateUtil.format(occurTime,DateUtil.DATETIME_DEFAULT_PATTERN):"").append("\t")
				.append(expireTime).append("\t")
				.append(blackInfo.getStatus()).append("\t").append("").append("\t").append("")
				.append("\t")
				.append(System.getProperty("line.separator"));
			}
			
			/**向文件里写入头信息**/
			FileUtil.contentToTxt(fileUrl, contentTitle.toString(), false);
			//向文件里写入内容
			FileUtil.contentToTxt(fileUrl, content.toString(), true);
			//上传到ftp上
			ftpUtil.upLoadFile(fileName.toString(),filePath.toString(),allBlackPath);
			//同步时间范围的开始时间
			Date startDate = DateUtil.addDay(endTime,-1,(short) 2);
			// startDate is computed from endTime exactly as execute computed the query window, so
			// the state update gets the same range that was read; version is passed as null here.
			sendClesMonitor.setInsertTime(nowDate);
			sendClesMonitor.setOrgid(orgCode);
			//更新时间点作为版本号
			sendClesMonitor.setVersion(DateUtil.format(nowDate,DateUtil.FORMAT_YYYYMMDD));
			// The recorded path is the local temp directory, not the remote allBlackPath.
			sendClesMonitor.setSendFileName(fileName.toString());
			sendClesMonitor.setSendFilePath(filePath.toString());
			//文件上传remote,发送文件时间
			sendClesMonitor.setSendFileTime(nowDate);
			// Version is today's date formatted as in execute, and orgid and type also match the
			// findByCondition arguments there.
			sendClesMonitor.setSendFileType(SendFileTypeEnum.ALL_BLACK_LIST.getCode());
			//发送状态 默认为发送
			sendClesMonitor.setSendStatus(SendStatusEnum.HAD_SEND.getCode());
			//不是空文件
			sendClesMonitor.setIsEmptyFile(SendClesMonitor.IsEmptyFileEnum.NOT.getCode());
			/**打印路径**/
			XxlJobLogger.log("生成txt空文件所在路径："+"{0}",filePath);
			//修改黑名单表里状态然后插入同步监控表
			sendClesMonitorService.saveMonitorAndUpdateBlackState(sendClesMonitor, null, startDate, endTime);
		} catch (Exception e) {
			e.printStackTrace();
			//删除创建的本地文件
			FileUtil.deleteFile(fileUrl);
			// Rethrown so execute logs it and returns FAIL; the monitor row is not saved.
			throw e;
		} finally {
			//删除创建的本地文件
			FileUtil.deleteFile(fileUrl);
		}
		
		
	}

}
