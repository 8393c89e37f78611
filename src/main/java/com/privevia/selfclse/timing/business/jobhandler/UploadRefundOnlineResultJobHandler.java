/*
 * Reports each online refund returned by getNeedUploadResultFailList as failed, uploading one
 * result at a time to a remote API. For each record, execute builds a result with fixed failure
 * values and calls uploadToClse. uploadToClse writes the result as one JSON file, zips it, and
 * sends the zip. It then saves the returned file, checks the file's MD5 against the MD5 in the
 * response, and parses it. Only after all of these checks pass does it save a monitor carrying the
 * result through saveRefundOnlineResult. The job returns SUCCESS whatever the per-record outcomes
 * are.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.privevia.selfclse.persistense.beans.RefundOnlineInfo;
import com.privevia.selfclse.persistense.beans.RefundOnlineResultInfo;
import com.privevia.selfclse.persistense.beans.SendClesMonitor;
import com.privevia.selfclse.persistense.common.enums.HadCreateSendFileEnum;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.service.RefundOnlineInfoService;
import com.privevia.selfclse.persistense.service.RefundOnlineResultInfoService;
import com.privevia.selfclse.persistense.service.SendClesMonitorService;
import com.privevia.selfclse.timing.business.dto.BANK_REFUNDONLINERESULT;
import com.privevia.selfclse.timing.business.dto.BANK_REFUNDONLINERESULT_RES;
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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 功能描述：上传在线退款失败的退款结果
 */
@JobHander(value="uploadRefundOnlineResultJobHandler")
@Component
public class UploadRefundOnlineResultJobHandler extends IJobHandler {
	private static final Logger log = LoggerFactory.getLogger(UploadRefundOnlineResultJobHandler.class);

	@Value("${local.jsonZipDir}")
	private String jsonZipDir;
	@Value("${clse.refundapi.upload.url}")
	private String uploadUrl;
	@Value("${clse.self.orgCode}")
	private String orgCode;
	@Value("${clse.refundapi.auth}")
	private String  confAuth;

	@Autowired
	private SendClesMonitorService sendClesMonitorService;
	@Autowired
	private RefundOnlineInfoService refundOnlineInfoService;
	@Autowired
	private RefundOnlineResultInfoService refundOnlineResultInfoService;

	@Override
	public ReturnT<String> execute(String... params) throws Exception {
		XxlJobLogger.log(">>>>>>>>start");
		List<RefundOnlineInfo> list = refundOnlineInfoService.getNeedUploadResultFailList();
		XxlJobLogger.log("待处理数据:{0}条",list.size());
		for(RefundOnlineInfo info:list){
			// hadCreateSendFile is set before the upload. The object reaches
			// saveRefundOnlineResult only on success, attached to the monitor.
			RefundOnlineResultInfo refundOnlineResultInfo = new RefundOnlineResultInfo();
			refundOnlineResultInfo.setUnpayId(info.getUnpayId());
			refundOnlineResultInfo.setStatus(2);//失败
			refundOnlineResultInfo.setFee(info.getFee());
			refundOnlineResultInfo.setMsg("退款失败");
			refundOnlineResultInfo.setRefundPayWay("04");
			refundOnlineResultInfo.setBankName("未知机构");
			refundOnlineResultInfo.setPayOrgid(info.getPayOrgId());
			refundOnlineResultInfo.setHadCreateSendFile(HadCreateSendFileEnum.HAD_CREATE.getCode());
			refundOnlineResultInfo.setInsertTime(new Date());
			refundOnlineResultInfo.setCardId(info.getCardId());
			refundOnlineResultInfo.setObuId(info.getObuId());

			// The result is ignored, so one failed upload does not stop the remaining records.
			uploadToClse(refundOnlineResultInfo);
		}
		XxlJobLogger.log(">>>>>>>>end");
		return ReturnT.SUCCESS;
	}

	private boolean uploadToClse(RefundOnlineResultInfo info){
		// The version is a timestamp to the millisecond and names both the zip and the JSON file.
		// Each call gets its own files unless two calls fall in the same millisecond.
		String version = DateUtil.format(new Date(), DateUtil.FORMAT_YYYYMMDDHHMMSSSSS);
		if(StringUtils.isBlank(uploadUrl)){
			XxlJobLogger.log("clse.refundapi.upload.url配置缺失");
			return false;
		}
		// isEmpty, unlike the isBlank check above, lets an auth value made only of spaces through.
		if(StringUtils.isEmpty(confAuth)){
			XxlJobLogger.log("clse.refundapi.auth配置缺失");
			return false;
		}
		List<String> jsonList=new ArrayList<>(16);
		String zipFileName = new StringBuilder("ETCTS_REFUNDONLINERESULT_REQ_").append(orgCode).append("_")
				.append(version).append(".zip").toString();
		String zipUrl= new StringBuilder(jsonZipDir).append(File.separator)
				.append(zipFileName).toString();
		String resFilePath="";
		try {
			BANK_REFUNDONLINERESULT bank = new BANK_REFUNDONLINERESULT();
			// Properties are copied by matching name and type; fields of the DTO that have no
			// counterpart in the result stay unset.
			BeanUtils.copyProperties(info,bank);
			String jsonFileName=new StringBuilder("ETCTS_REFUNDONLINERESULT_REQ_").append(orgCode).append("_")
					.append(version).append(".json").toString();
			String jsonUrl = new StringBuilder(jsonZipDir) .append(File.separator)
					.append(jsonFileName).toString();
			File jsonFile=new File(jsonUrl);
			JsonUtils.writeValue(jsonFile,bank);
			jsonList.add(jsonFileName);
			log.info("生成json文件所在路径：{}",jsonUrl);
			//生成ZIP
			Integer isEmptyFile = SendClesMonitor.IsEmptyFileEnum.NOT.getCode();
			File zipFile=new File(zipUrl);
			ZipMultiFile.zipFiles(jsonList.toArray(new String[jsonList.size()]),
					zipFile,new StringBuilder(jsonZipDir) .append(File.separator).toString());
			//上传退费结果文件至清分api
			ClseHttpFileReponse clseHttpFileReponse=ClseHttpRequestUtil.sendReqFile(uploadUrl,zipUrl,confAuth);
			// Any status other than 200 returns false without saving a monitor for this record.
			if(!clseHttpFileReponse.getStatusCode().equals(200)){
				XxlJobLogger.log("调用清分api上传退费结果结果文件失败，version:{0},clseHttpFileReponse：{1}",version,clseHttpFileReponse);
				return false;
			}
			String resPath=new StringBuilder(jsonZipDir).append(File.separator).append(clseHttpFileReponse.getFileName()).toString();
			// The response's file name is accepted only if it resolves to a path strictly inside
			// jsonZipDir. An empty name, which points at the directory itself, is rejected.
			if(!isInsideDir(jsonZipDir,resPath)){
				XxlJobLogger.log("清分api返回文件名不在本地目录内，version:{0},fileName:{1}",version,clseHttpFileReponse.getFileName());
				return false;
			}
			resFilePath=resPath;
			byte[] bytes=clseHttpFileReponse.getFileByte();
			//接收文件到本地
			String path = ZipMultiFile.convertFile(bytes, resFilePath);
			byte buff[] = FileUtils.getContent(path);
			String orginaltoMD5="";
			try {//获取文件流的MD5
				orginaltoMD5=MD5Util.encodeMD5Hex(buff);
			} catch (Exception e) {
				log.error("文件名参数:[{}],MD5加密异常",resFilePath);
			}

			// The response MD5 is upper-cased, so encodeMD5Hex must return upper-case hex for a
			// match. If hashing threw, the empty string fails this check.
			if(!clseHttpFileReponse.getBinfileMd5().toUpperCase().equals(orginaltoMD5)){
				XxlJobLogger.log("上传退费结果结果文件至清分失败，返回文件MD5：{0}，文件流MD5：{1}",clseHttpFileReponse.getBinfileMd5(),orginaltoMD5);
				return false;
			}
			//解析返回内容
			String jsonStr= new String(buff, Charset.forName("utf-8"));
			BANK_REFUNDONLINERESULT_RES res = JsonUtils.readValue(jsonStr, new TypeReference<BANK_REFUNDONLINERESULT_RES>() {});
			log.info("上传退费结果结果文件至清分，返回内容:{}",res);
			// Only a null result counts as failure; the content of the parsed response is not
			// examined.
			if(res==null){
				XxlJobLogger.log("上传退费结果结果文件至清分，返回内容为空resFileName:{0}",resFilePath);
				return false;
			}

			// The monitor stores the zip's name and path under the timestamp version and carries
			// the result info to saveRefundOnlineResult.
			SendClesMonitor monitor=new SendClesMonitor();
			monitor.setInsertTime(new Date());
			monitor.setIsEmptyFile(isEmptyFile);
			monitor.setOrgid(orgCode);
			monitor.setSendFileName(zipFileName);
			monitor.setSendFilePath(zipUrl);
			monitor.setSendStatus(SendStatusEnum.HAD_SEND.getCode());
			monitor.setVersion(version);
			monitor.setRefundOnlineResultInfo(info);
			sendClesMonitorService.saveRefundOnlineResult(monitor);
			XxlJobLogger.log("上传退费结果结果文件至清分成功version:{0}",version);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("上传退费结果结果文件至清分发生异常,version:{},error:{}",version,e);
			XxlJobLogger.log("上传退费结果结果文件至清分发生异常,version:{0},error:{1}",version,e.getMessage());
			FileUtil.deleteFile(resFilePath);
			for(String jsonFileName:jsonList) {
				FileUtil.deleteFile(new StringBuilder(jsonZipDir).append(File.separator).append(jsonFileName).toString());
			}
			return false;
		}finally{
			// This runs after every return, including the early false ones. It removes the
			// response file and the JSON file but leaves the zip in jsonZipDir.
			FileUtil.deleteFile(resFilePath);
			for(String jsonFileName:jsonList) {
				FileUtil.deleteFile(new StringBuilder(jsonZipDir).append(File.separator).append(jsonFileName).toString());
			}

		}
		return true;
	}

	/**
	 * The separator is appended and both paths are normalized before comparing. Path.startsWith
	 * matches whole name elements, so a sibling directory that shares a prefix is not counted as
	 * inside.
	 */
	private static boolean isInsideDir(String dir, String file){
		Path base=Paths.get(dir+File.separator).toAbsolutePath().normalize();
		Path target=Paths.get(file).toAbsolutePath().normalize();
		return target.startsWith(base)&&!target.equals(base);
	}

}
