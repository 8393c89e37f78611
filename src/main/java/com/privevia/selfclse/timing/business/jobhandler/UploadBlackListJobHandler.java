/*
 * Scheduled job that exports unsent black list rows, one file per version, and uploads each file
 * to FTP. execute reads rows whose send status is NOT_SEND up to now, and the list of versions,
 * through CardObuBlackService. For each version it collects the rows whose version equals it and
 * calls CreatAndUpload when there is at least one. CreatAndUpload writes a tab-separated file,
 * uploads it and saves an ADD_BLACK_LIST monitor row with that version, updating the black list
 * state for that version. An exception in any version stops the loop and returns FAIL, and the FTP
 * connection is closed on every path.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/***定时任务（查询表中增量数据，存入指定txt文件中后上传到ftp,并更新同步状态）**/
@JobHander("uploadBlackListJobHandler")
@Component
public class UploadBlackListJobHandler extends IJobHandler{
	
	private static Logger logger = LoggerFactory.getLogger(UploadBlackListJobHandler.class);
	
	/**
	 * FTP connection settings passed to the FtpUtil constructor at the start of each run.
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
	private static final String TABLE_NAME_TB_CARDBLACKLIST = "_TB_CardBlackList";
	
	/**临时文件格式**/
	private static final String SUFFIX_TXT = ".txt";
	
	@Autowired
	private CardObuBlackService cardObuBlackService;
	
	@Autowired
	private SendClesMonitorService sendClesMonitorService;
	
	@Override
	public ReturnT<String> execute(String... params) throws Exception {
		XxlJobLogger.log(">>>>>>>>start");
		// One FtpUtil and connection serve all versions uploaded in a run.
		FtpUtil ftpUtil = new FtpUtil(ip,user,password,port);
		try {
			// The same endTime bounds both queries and is passed to every state update, so rows
			// added after this instant wait for the next run.
			Date endTime = new Date();
			//往ftp中放入同步文件
			ftpUtil.connectServer();
			//查询初始的数据，表中按发送状态是未发送的查询
			List<CardObuBlackInfo> cardObuBlackList = cardObuBlackService.findCardObuBlackInfo(null, endTime,SendStatusEnum.NOT_SEND.getCode());
			//查询版本不为空的版本
			List<String> versionList = cardObuBlackService.findVersion(null,endTime);
			//将符合条件的数据放入list，如果有版本为空的，则不需要上传数据到ftp
			for (String version:versionList) {
				//将符合条件的数据放入list
				List<CardObuBlackInfo> fileBlackList = new ArrayList<>();
				// Rows are matched by exact version equality. Rows with versions [v1, v1, v2] and
				// a version list [v1, v2] give two files of 2 and 1 rows. A row whose version is
				// not in the list is left out of every file.
				for (CardObuBlackInfo cardObuBlackInfo:cardObuBlackList) {
					if(version.equals(cardObuBlackInfo.getVersion())) {
						//符合条件的放入list
						fileBlackList.add(cardObuBlackInfo);
					}
				}
				//组装需要上传的文件名，与内容
				if(fileBlackList.size() > 0) {
					//文件上传到ftp
					CreatAndUpload(ftpUtil,fileBlackList,version,endTime);
					// Logs each version's rows after its upload and state update have completed.
					logger.info(">>>>>>>>符合增量的数据{}",fileBlackList);
				}
			}
		} catch (Exception e) {
			// Earlier versions in the loop have already been uploaded and recorded; only the
			// failing and later ones stay unsent.
			e.printStackTrace();
			XxlJobLogger.log(">>>>>>>>>>发生未知异常:{0}",e.getMessage());
			ftpUtil.closeServer();
			return ReturnT.FAIL;
		}finally {
			ftpUtil.closeServer();
		}
		// Also reached when there are no versions or no matching rows; nothing is uploaded then.
		XxlJobLogger.log(">>>>>>>>end");
		return ReturnT.SUCCESS;
	}
	
	/**
	 * 生成黑名单文件，并上传
	 * @param ftpUtil	ftp工具类
	 * @param fileBlackList	符合条件的黑名单数据
	 * @param version	分版本上传数据
	 * @param endTime 结束时间
	 */
	private void CreatAndUpload(FtpUtil ftpUtil,List<CardObuBlackInfo> fileBlackList,String version,Date endTime) throws Exception {
		// The name adds the version between the date and the table constant: orgCode + "_" + date
		// + "_" + version + "__TB_CardBlackList.txt". Versions in one run get distinct names, as
		// long as the version strings differ.
		StringBuilder fileName = new StringBuilder();
		Date nowDate = new Date();
		//文件名称规范
		fileName.append(orgCode).append("_").append(DateUtil.format(nowDate,DateUtil.FORMAT_YYYYMMDD)).append("_")
				.append(version).append("_").append(TABLE_NAME_TB_CARDBLACKLIST).append(SUFFIX_TXT);
		
		// filePath keeps a trailing File.separator so the file name can be appended directly and
		// also passed separately to upLoadFile.
		StringBuilder filePath = new StringBuilder();
		//本地文件路径
		filePath.append(loaclTempPath).append(File.separator);
		//具体到文件名
		String fileUrl = filePath.toString()+fileName.toString();
		
		// A failure here skips this version's monitor save and state update and is rethrown, so the
		// run stops with FAIL and this and later versions stay unsent for the next run. The local
		// file is deleted either way.
		try {
			// Filled only after the upload succeeds, so no monitor row exists for a file that
			// failed to upload.
			SendClesMonitor sendClesMonitor = new SendClesMonitor();
			FileUtil.createFile(new File(fileUrl));
			//txt中首行即最顶部信息
			List<String> keyList = BlackListEnum.showAllKey();
			StringBuilder contentTitle = new StringBuilder();
			for (String key : keyList) {
				contentTitle.append(key).append("\t");
			}
			//初始化内容
			StringBuilder content = new StringBuilder();
			// Rows keep the order of fileBlackList, which is the query's order filtered by
			// version.
			for (CardObuBlackInfo blackInfo:fileBlackList) {
				Date businessDate = blackInfo.getCardBlackListCreationTime();
				Date occurTime = blackInfo.getInsertTime();
				// Each row has 10 tab-terminated fields. The fourth is characters 8 and 9 of the
				// card ID, so "0123456789AB" gives "89". A non-blank ID shorter than 10 characters
				// throws and fails the run. A null status is appended as the text "null".
				content.append(orgCode).append("\t")
				.append((businessDate != null)?DateUtil.format(businessDate,DateUtil.DATETIME_DEFAULT_PATTERN):"").append("\t")
				.append((StringUtils.isBlank(blackInfo.getCardId()))?"":blackInfo.getCardId()).append("\t")
				.append((StringUtils.isBlank(blackInfo.getCardId()))?"":blackInfo.getCardId().substring(8,10)).append("\t")
				.append((blackInfo.getCardBlackListType() != null)?blackInfo.getCardBlackListType():"").append("\t")
				.append((occurTime != null)?DateUtil.format(occurTime,DateUtil.DATETIME_DEFAULT_PATTERN):"").append("\t")
				.append(expireTime).append("\t")
				.append(blackInfo.getStatus()).append("\t").append("").append("\t").append("").append("\t")
				.append(System.getProperty("line.separator"));
			}
			
			//向文件里写入头信息
			FileUtil.contentToTxt(fileUrl, contentTitle.toString(), false);
			//向文件里写入内容
			FileUtil.contentToTxt(fileUrl, content.toString(), true);
			//上传到ftp上
			ftpUtil.upLoadFile(fileName.toString(),filePath.toString(),allBlackPath);
			// The upload goes to allBlackPath, the same remote directory used by the full export.
			sendClesMonitor.setInsertTime(nowDate);
			//版本号
			sendClesMonitor.setVersion(version);
			//机构代码
			sendClesMonitor.setOrgid(orgCode);
			sendClesMonitor.setSendFileName(fileName.toString());
			sendClesMonitor.setSendFilePath(filePath.toString());
			//文件上传remote,发送文件时间
			sendClesMonitor.setSendFileTime(nowDate);
			// ADD_BLACK_LIST distinguishes these rows from the daily ALL_BLACK_LIST rows that the
			// full job checks for.
			sendClesMonitor.setSendFileType(SendFileTypeEnum.ADD_BLACK_LIST.getCode());
			//发送状态
			sendClesMonitor.setSendStatus(SendStatusEnum.HAD_SEND.getCode());
			/**发送是否为空文本文件 -- 否**/
			sendClesMonitor.setIsEmptyFile(SendClesMonitor.IsEmptyFileEnum.NOT.getCode());
			// The logged path is the local temp directory, whose file is deleted in the finally
			// block below.
			XxlJobLogger.log("生成txt空文件所在路径："+"{0}",filePath);
			//修改黑名单表里状态然后插入同步监控表
			sendClesMonitorService.saveMonitorAndUpdateBlackState(sendClesMonitor, version,null, endTime);
		} catch (Exception e) {
			e.printStackTrace();
			FileUtil.deleteFile(fileUrl);
			// Rethrown to execute, which stops the loop over the remaining versions.
			throw e;
		} finally {
			FileUtil.deleteFile(fileUrl);
		}
		
		
	}

}
