/*
 * Runs as a scheduled job that fetches deduction transactions for a version string, either from
 * the clearing API or from a local zip. It converts every record to a DeductionTransactionInfo,
 * keeps the ones whose pay org is "54" and groups them by provinceId. It then writes the groups as
 * JSON files of up to 1000 each, zips them, and saves a SendPayOrgMonitor carrying those
 * transactions. execute chooses the versions, doBusiness handles one version end to end, and
 * getNextVersion steps from one version to the next. All request, download and output files share
 * jsonZipDir, and the finally blocks remove everything there except the output zip and, on
 * success, the downloaded zip.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import cn.hutool.core.util.StrUtil;

import com.privevia.selfclse.api.sdk.bean.ORG_DEDUCTION_DETAIL;
import com.privevia.selfclse.api.sdk.bean.ORG_DEDUCTION_DETAIL_RECORD;
import com.privevia.selfclse.api.sdk.bean.ORG_DEDUCTION_HEAD;
import com.privevia.selfclse.persistense.beans.CardInfo;
import com.privevia.selfclse.persistense.beans.DeductionTransactionInfo;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor;
import com.privevia.selfclse.persistense.common.enums.HadCreateSendFileEnum;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.service.CardInfoService;
import com.privevia.selfclse.persistense.service.RuleService;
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

@Component
@JobHander(value = "generateZsDeductionTransactionJobHandler")
public class GenerateZsDeductionTransactionJobHandler extends IJobHandler {

	private static final Logger log = LoggerFactory.getLogger(GenerateZsDeductionTransactionJobHandler.class);
	
	/**
	 * 请求json文件最多存放1000交易组织数
	 */
	private static final int MAXJSONFILESIZE = 1000;
	/**
	 * Pay-org key whose transactions are written out; it also names the output files and is the
	 * org whose recorded versions drive the resume point.
	 */
	private static final String SPECIAL_ORG_CODE = "54";
	/**
	 * Step that getNextVersion passes to DateUtil.addDay together with the unit flag 3.
	 */
	private int SPEN_TIME_HOUR = 2;
	/**
	 * Time part appended to today's yyyyMMdd when no version has been recorded yet, giving the
	 * first version of the day.
	 */
	private String FIRST_HHMM = "0155";
	
	/**
	 * Working folder holding the request JSON, the downloaded zip, the generated JSON files and
	 * the output zip, all built from plain file names.
	 */
	@Value("${local.jsonZipDir}")
	private String jsonZipDir;
	@Value("${clse.bankapi.download.url}")
	private String downloadUrl;
	/**
	 * Own org code, used in the request file name and set as orgId on every stored transaction.
	 */
	@Value("${clse.self.orgCode}")
	private String orgCode;
	@Value("${clse.bankapi.auth}")
	private String confAuth;
	@Autowired
	private RuleService ruleService;
	@Autowired
	private SendPayOrgMonitorService sendPayOrgMonitorService;
	@Autowired
	private CardInfoService cardInfoService;
	
	/**
	 * Returns SUCCESS unless the last doBusiness call returned false; in resume mode a failure
	 * stops the loop, so later versions wait for the next run.
	 */
	@Override
	public ReturnT<String> execute(String... params) throws Exception {
		XxlJobLogger.log(">>>>>>>>start");
		Date now = new Date();
		String currenVersion = "";
		String localZipPath = "";
		XxlJobLogger.log(">>>>>>>>params:{0},now:{1}",params,now);
		boolean isBusiness = true;
		// Without parameters, the job resumes from the highest recorded version and always
		// downloads. params[0] forces one version and params[1] optionally names a local zip to
		// use instead of downloading. A failed forced version fails the job.
		if(params!=null && params.length>0) {
			currenVersion = params[0];
			isBusiness = false;
			if(params.length>1) {
				localZipPath = params[1];
			}
		}
		// Highest version already recorded for org 54 and the download file type; a blank result
		// makes getNextVersion start from today's first version. It is looked up in forced mode
		// too but only used when resuming.
		String maxVersion = sendPayOrgMonitorService.findOrgMaxVersion(SendPayOrgMonitor.SendFileTypeEnum.DEDUCTION_TRANSACTION_DOWNLOAD.getCode(),SPECIAL_ORG_CODE);
		boolean isContinue = true;
		if(isBusiness) {
			currenVersion = getNextVersion(maxVersion);
			// Both sides are yyyyMMddHHmm numbers, so numeric order is time order; a version equal
			// to the current minute is still processed, and the loop ends at the first future
			// version.
			while(isContinue && Long.valueOf(DateUtil.format(now,DateUtil.FORMAT_YYYYMMDDHHMM)).compareTo(Long.valueOf(currenVersion))>=0) {
				XxlJobLogger.log(">>>>>>>>currenVersion:{0}",currenVersion);
				isContinue = doBusiness(currenVersion,localZipPath);
				// A failed version saves no monitor record, so the next run's maxVersion stays
				// before it and the failed version is tried again.
				currenVersion = getNextVersion(currenVersion);
			} 
		}else {
			// A forced version runs once; if it already has a monitor record, doBusiness returns
			// true without writing anything.
			isContinue = doBusiness(currenVersion,localZipPath);
		}
		
		XxlJobLogger.log(">>>>>>>>end");
		return isContinue ? ReturnT.SUCCESS : ReturnT.FAIL;
	}
	
	//下载扣款交易数据并生成54机构的扣款交易文件
	private boolean doBusiness(String version,String localZipPath) {
		String zipFilePath = "";
		String upzipPath = "";
		String reqJsonUrl = "";
		List<File> jsonfileList = new ArrayList<File>();
		// Any exception here returns false. The request JSON, the unzip folder and same-named
		// files under jsonZipDir are removed in all cases. The downloaded zip is removed only when an
		// exception is caught.
		try {
			ETCTS_SUM_REQ req = new ETCTS_SUM_REQ();
			req.setVersion(version);
			// The same request file name is stored as reqFileName on every transaction built
			// below.
			String reqFileName = new StringBuilder("ETCTS_SUM_REQ_").append(orgCode).append("_").append(version).append(".json").toString();
			reqJsonUrl = new StringBuilder(jsonZipDir).append(File.separator).append(reqFileName).toString();
			
			List<DeductionTransactionInfo> deductionInfos = new ArrayList<DeductionTransactionInfo>();
			
			if(StringUtils.isNotBlank(localZipPath)){//使用本地ZIP压缩包
				XxlJobLogger.log("版本号：{0}，采用本地ZIP压缩包：{1}",version,localZipPath);
				// With a local zip no request JSON is written and no MD5 check is made.
				jsonfileList = ZipMultiFile.unzip(new File(localZipPath), null);
				if(CollectionUtils.isEmpty(jsonfileList)) {
					XxlJobLogger.log("版本号：{0}，ZIP压缩包没有JSON文件",version);
					return false;
				}
				// The unzip folder is taken to be the zip path cut at the first dot of its file name.
				upzipPath = localZipPath.substring(0, localZipPath.indexOf(".", localZipPath.lastIndexOf(File.separator)));
			}else {	
				File reqJsonFile = new File(reqJsonUrl);
				JsonUtils.writeValue(reqJsonFile, req);
				ClseHttpFileReponse clseHttpFileReponse = ClseHttpRequestUtil.sendReqFile(downloadUrl, reqJsonUrl, confAuth);
				// Only 200 and 711 are accepted; only 200 carries a file, and with 711 zipFilePath
				// and upzipPath stay empty.
				if(!clseHttpFileReponse.getStatusCode().equals(200) && !clseHttpFileReponse.getStatusCode().equals(711)){
					XxlJobLogger.log("调用清分api下载扣款交易数据失败，version:{0},clseHttpFileReponse：{1}",version,clseHttpFileReponse);
					return false;
				}
				if(clseHttpFileReponse.getStatusCode().equals(200)) {
					zipFilePath = new StringBuilder(jsonZipDir).append(File.separator).append(clseHttpFileReponse.getFileName()).toString();
					byte[] fileByte = clseHttpFileReponse.getFileByte();
					ZipMultiFile.convertFile(fileByte, zipFilePath);
					
	
					// The MD5 is computed from the bytes as saved to disk, not from the response
					// buffer.
					byte[] buff = FileUtils.getContent(zipFilePath);
					String orginaltoMD5 = "";
					try {
						orginaltoMD5 = MD5Util.encodeMD5Hex(buff);
					} catch (Exception e) {
						XxlJobLogger.log("文件名参数:[{0}],MD5加密异常", zipFilePath);
					}
					// The expected hash is upper-cased before comparison, so the check passes only
					// if encodeMD5Hex returns upper-case hex.
					if(!clseHttpFileReponse.getBinfileMd5().toUpperCase().equals(orginaltoMD5)){
						XxlJobLogger.log("调用清分api下载扣款交易数据失败，上传MD5：{0}，文件流MD5：{1}",clseHttpFileReponse.getBinfileMd5(),orginaltoMD5);
						return false;
					}
					
					jsonfileList = ZipMultiFile.unzip(new File(zipFilePath), null);
					if(CollectionUtils.isEmpty(jsonfileList)) {
						XxlJobLogger.log("版本号：{0}，ZIP压缩包没有JSON文件",version);
						return false;
					}
					upzipPath = zipFilePath.substring(0, zipFilePath.indexOf(".", zipFilePath.lastIndexOf(File.separator)));
				}
			}
			
			Date insertTime = new Date();
			for (File file : jsonfileList) {
				String jsonFileName = file.getName();
				// The message id is the third underscore-separated part of the JSON file name; a
				// name with fewer than three parts throws and fails the version. Id "0" marks an
				// empty package and is skipped.
				String messageId = jsonFileName.split("_")[2];
				if(messageId.equals("0")) {
					XxlJobLogger.log("版本号:{0}，返回空包",version);
					continue;
				}
				String jsonFilePath = new StringBuilder(file.getParent()).append(File.separator).append(jsonFileName).toString();
				BANK_DEDUCTION_HEAD res = JsonUtils.readValue(new File(jsonFilePath), BANK_DEDUCTION_HEAD.class);
				if(res==null) {
					continue;
				}
				List<BANK_DEDUCTION_TRANSACTION> detailList = res.getTransaction();
				for (BANK_DEDUCTION_TRANSACTION detail : detailList) {
					List<BANK_DEDUCTION_TRANSACTIONRECORD> recordList = detail.getTransactionRecord();
					recordList.forEach(record->{
						DeductionTransactionInfo info = new DeductionTransactionInfo();
						// A card id that is blank or "0" counts as no card, so cardId stays unset
						// and the pay org is taken from the OBU id instead.
						if(StringUtils.isNotBlank(detail.getCardId()) && !detail.getCardId().equals("0")) {
							info.setCardId(detail.getCardId());
						}
						info.setDiscountFee(record.getDiscountFee());
						info.setFee(record.getFee());
						// Stored already marked as having a created send file, since this run
						// writes that file itself.
						info.setHadCreateSendFile(HadCreateSendFileEnum.HAD_CREATE.getCode());
						info.setInsertTime(insertTime);
						info.setListNo(record.getId());
						info.setMediaType(detail.getMediaType());
						// The head's message id must parse as a number, or the whole version
						// fails.
						info.setMessageId(Long.valueOf(res.getMessageid()));
						info.setObuId(detail.getObuId());
						info.setOrgId(orgCode);
						info.setPayFee(record.getPayFee());
						info.setProvinceId(detail.getId());
						info.setEnstationName(detail.getEnstationName());
						info.setExstationName(detail.getExstationName());
						info.setEntime(StringUtils.isBlank(detail.getEntime())?null:DateUtil.stringToDate(detail.getEntime(),DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS));
						info.setExtime(StringUtils.isBlank(detail.getExtime())?null:DateUtil.stringToDate(detail.getExtime(),DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS));
						info.setBackup1(detail.getBackup1());
						info.setBackup2(detail.getBackup2());
						// The pay org is the 11th and 12th characters of the card id, otherwise
						// the 7th and 8th of the OBU id; for example, a card id with "54" at index
						// 10 goes to org 54. Shorter ids throw and fail the version.
						if(StringUtils.isNotBlank(detail.getCardId()) && !detail.getCardId().equals("0")) {
							info.setPayOrgId(detail.getCardId().substring(10, 12));
						}else {
							info.setPayOrgId(detail.getObuId().substring(6, 8));
						}
						info.setReqFileName(reqFileName);
						info.setServiceType(record.getServiceType());
						info.setTradeType(record.getTradeType());
						info.setTransTime(DateUtil.stringToDate(record.getTransTime(),DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS));
						info.setVehicleId(detail.getVehicleId());
						info.setVersion(version);
						deductionInfos.add(info);
					});
				}
			}
			
			// Every parsed record is grouped by pay org, but only the "54" group is used below.
			Map<String,List<DeductionTransactionInfo>> map = groupByData(deductionInfos);
			
			List<SendPayOrgMonitor> monitorList = new ArrayList<SendPayOrgMonitor>();
			
			List<DeductionTransactionInfo> payorglist = map.get(SPECIAL_ORG_CODE);
			
			// Checked after parsing but before writing output. It uses the same org, version and
			// file type that the saved monitor carries, so a version already saved is not
			// generated twice.
			List<SendPayOrgMonitor> hadMonitor = sendPayOrgMonitorService.findByCondition(SPECIAL_ORG_CODE,version,SendPayOrgMonitor.SendFileTypeEnum.DEDUCTION_TRANSACTION_DOWNLOAD.getCode());
			
			if(CollectionUtils.isNotEmpty(hadMonitor)) {
				XxlJobLogger.log("版本号:{0}，已经生成，不能重复生成",version);
				return true;
			}
			
			// Null when no record belongs to org 54, which leads to zero chunks and the empty-file
			// branch. Each provinceId group becomes one detail entry with all of its records.
			Map<String,List<DeductionTransactionInfo>> provinceIdMap = CollectionUtils.isEmpty(payorglist)?null:groupByDataProvinceId(payorglist);
			//保存生产json文件名称
			List<String> jsonList = new ArrayList<String>(16);
			
			//保存生产zip的完整路径
			String zipFileName = new StringBuilder("ETCTS_SUM_RES_").append(SPECIAL_ORG_CODE).append("_").append(version).append(".zip").toString();
			String jsonsPackageFileName = new StringBuilder("ETCTS_SUM_RES_").append(SPECIAL_ORG_CODE).append("_").append(version).toString();
			String jsonsPackagePath = new StringBuilder(jsonZipDir).append(File.separator).append(jsonsPackageFileName).toString();
			String zipUrl = new StringBuilder(jsonZipDir).append(File.separator).append(zipFileName).toString();
			try {
				SendPayOrgMonitor sendPayOrgMonitor = new SendPayOrgMonitor();
				// Only the last, shorter chunk resets it to the remaining count.
				int chunkSize = MAXJSONFILESIZE;
				List<String> provinceIdList = provinceIdMap==null?null:new ArrayList<String>(provinceIdMap.keySet());
				int mapSize = CollectionUtils.isEmpty(provinceIdList)?0:provinceIdList.size();
				// Splits the province ids into chunks, each with its own message id and JSON file.
				// For example, 2500 ids give chunks of 1000, 1000 and 500, the last with chunkSize
				// 500.
				for (int i = 0; i < mapSize; i += MAXJSONFILESIZE) {
					if (i + MAXJSONFILESIZE > mapSize) {        
						chunkSize = mapSize - i;
					}
					List<String> newIdList = provinceIdList.subList(i, i+chunkSize);
					ORG_DEDUCTION_HEAD head = new ORG_DEDUCTION_HEAD();
					// count is the number of province ids in the chunk, and amount is the fee sum
					// over all their records.
					head.setCount(newIdList.size());
					Long amount = 0L;
					List<ORG_DEDUCTION_DETAIL> detailList = new ArrayList<ORG_DEDUCTION_DETAIL>(newIdList.size());
					for (String provinceId : newIdList) {
						List<DeductionTransactionInfo> newList = provinceIdMap.get(provinceId);
						// Apart from the fee sum and the record list, a detail's fields are copied
						// from the first record of its province group.
						String cardNo = newList.get(0).getCardId();
						Long fee = newList.stream().mapToLong(DeductionTransactionInfo::getFee).summaryStatistics().getSum();
						amount+= fee;
						ORG_DEDUCTION_DETAIL detail = new ORG_DEDUCTION_DETAIL();
						if(SPECIAL_ORG_CODE.equals(SPECIAL_ORG_CODE) && cardNo != null) {
							// A 20-character card number is looked up by its last 16 characters.
							// Any other length is looked up as is. A transaction without a card
							// has no sign channel to look up.
							String cardNoS = StrUtil.length(cardNo)==20?StrUtil.subSufByLength(cardNo, 16):cardNo;
							// A card missing from cardInfoService throws. The inner catch then
							// deletes the files written so far and returns false without saving a
							// monitor.
							String signChannel = cardInfoService.findCardInfo(cardNoS).map(CardInfo::getSignChannel).orElseThrow(()->new RuntimeException(new StringBuilder("[").append(SPECIAL_ORG_CODE).append("]机构流水，未找到卡号[").append(cardNo).append("]").toString()));
							detail.setSignChannel(signChannel);
						}
						detail.setCardId(newList.get(0).getCardId());
						detail.setFee(fee);
						detail.setId(provinceId);
						detail.setMediaType(newList.get(0).getMediaType());
						detail.setObuId(newList.get(0).getObuId());
						detail.setVehicleId(newList.get(0).getVehicleId());
						detail.setEnstationName(newList.get(0).getEnstationName());
						detail.setExstationName(newList.get(0).getExstationName());
						detail.setEntime(newList.get(0).getEntime()==null?null:DateUtil.format(newList.get(0).getEntime(), DateUtil.FORMAT_YYYY_MM_DD_HH_MM_SS));
						detail.setExtime(newList.get(0).getExtime()==null?null:DateUtil.format(newList.get(0).getExtime(), DateUtil.FORMAT_YYYY_MM_DD_HH_MM_SS));
						detail.setBackup1(newList.get(0).getBackup1());
						detail.setBackup2(newList.get(0).getBackup2());
						detail.setServiceType(newList.get(0).getServiceType());
						List<ORG_DEDUCTION_DETAIL_RECORD> records = new ArrayList<ORG_DEDUCTION_DETAIL_RECORD>(newList.size());
						for (DeductionTransactionInfo info : newList) {
							ORG_DEDUCTION_DETAIL_RECORD detailRecord = new ORG_DEDUCTION_DETAIL_RECORD();
							detailRecord.setId(info.getListNo());
							detailRecord.setDiscountFee(info.getDiscountFee());
							detailRecord.setPayFee(info.getPayFee());
							detailRecord.setServiceType(info.getServiceType());
							detailRecord.setTradeType(info.getTradeType());
							detailRecord.setTransTime(DateUtil.format(info.getTransTime(),DateUtil.FORMAT_YYYY_MM_DD_HH_MM_SS));
							detailRecord.setFee(info.getFee());
							records.add(detailRecord);
						}
						detail.setTransactionRecord(records);
						detailList.add(detail);					
					}
					// A fresh message id is taken per chunk and appears both in the head and in
					// the file name 54_<messageId>_<version>.json.
					String messageId = ruleService.generateMessageId(SPECIAL_ORG_CODE);
					
					head.setOrgid(SPECIAL_ORG_CODE);
					head.setMessageid(messageId);
					head.setAmount(amount);
					head.setTransaction(detailList);
					
					String jsonFileName = new StringBuilder(SPECIAL_ORG_CODE).append("_").append(messageId).append("_").append(version).append(".json").toString();
					String jsonUrl = new StringBuilder(jsonZipDir).append(File.separator).append(jsonFileName).toString();
					File jsonFile = new File(jsonUrl);
					JsonUtils.writeValue(jsonFile, head);
					jsonList.add(jsonFileName);
					XxlJobLogger.log("生成json文件所在路径：{0}",jsonUrl);
				}

				Integer isEmptyFile = SendPayOrgMonitor.IsEmptyFileEnum.NOT.getCode();
				// With no chunks, a placeholder 54_0_<version>.json holding an empty string is
				// written and flagged as empty, so a zip is still produced and recorded.
				if(jsonList.isEmpty()) {
					isEmptyFile = SendPayOrgMonitor.IsEmptyFileEnum.YES.getCode();
					String jsonFileName = new StringBuilder(SPECIAL_ORG_CODE).append("_").append("0_").append(version).append(".json").toString();
					String jsonUrl = new StringBuilder(jsonZipDir).append(File.separator).append(jsonFileName).toString();
					File jsonFile = new File(jsonUrl);
					JsonUtils.writeValue(jsonFile, "");
					jsonList.add(jsonFileName);
				}

				File zipFile = new File(zipUrl);
				// The files are named relative to jsonZipDir, which is passed as the base folder
				// for the zip.
				ZipMultiFile.zipFiles(jsonList.toArray(new String[jsonList.size()]), zipFile, new StringBuilder(jsonZipDir).append(File.separator).toString());

				sendPayOrgMonitor.setInsertTime(new Date());
				sendPayOrgMonitor.setVersion(version);
				sendPayOrgMonitor.setPayOrgid(SPECIAL_ORG_CODE);
				sendPayOrgMonitor.setSendFileName(zipFileName);
				sendPayOrgMonitor.setSendFilePath(zipUrl);
				sendPayOrgMonitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.DEDUCTION_TRANSACTION_DOWNLOAD.getCode());
				// Recorded as not sent and linked to the zip path. payorglist is null here when
				// org 54 had no records.
				sendPayOrgMonitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
				sendPayOrgMonitor.setIsEmptyFile(isEmptyFile);
				sendPayOrgMonitor.setDeductionTransactionInfos(payorglist);

				monitorList.add(sendPayOrgMonitor);
				XxlJobLogger.log("生成zip文件所在路径：{0},isEmptyFile:{1}",zipUrl,isEmptyFile);
			}catch(Exception e) {
				log.error("生成zip文件发生异常,orgId：{},version:{},error:{}",SPECIAL_ORG_CODE,version,e);
				XxlJobLogger.log("生成zip文件发生异常,orgId：{0},version:{1},error:{2}",SPECIAL_ORG_CODE,version,e.getMessage());

				//删除发送文件zip
				FileUtil.deleteFile(zipUrl);
				
				//删除发送文件json
				for (String jsonFileName : jsonList) {
					// On failure both the zip and the JSON files go. On success the finally block
					// below still removes the JSON files, so only the zip remains.
					FileUtil.deleteFile(new StringBuilder(jsonZipDir).append(File.separator).append(jsonFileName).toString());
				}
				return false;
			}finally {
				//删除发送文件json
				for (String jsonFileName : jsonList) {
					FileUtil.deleteFile(new StringBuilder(jsonZipDir).append(File.separator).append(jsonFileName).toString());
				}
			}
			// Saving is what marks the version as done for the duplicate check and for the next
			// run's resume point.
			sendPayOrgMonitorService.saveDeductionTransactionMonitor(monitorList);
		} catch (Exception e) {
			log.error("请求清分生成zip发生异常,version:{},error:{}",version,e);
			XxlJobLogger.log("请求清分生成zip发生异常,version:{0},error:{1}",version,e.getMessage());
			
			//删除下载的文件zip
			FileUtil.deleteFile(zipFilePath);
			//删除解压的文件夹
			FileUtil.deleteFile(upzipPath);
			//删除解压的文件json
			for (File file : jsonfileList) {
				// The unzipped JSON files are deleted by name under jsonZipDir, in addition to
				// deleting the unzip folder itself.
				FileUtil.deleteFile(new StringBuilder(jsonZipDir).append(File.separator).append(file.getName()).toString());
			}
			return false;
		}finally {
			//删除请求清分发送的json
			FileUtil.deleteFile(reqJsonUrl);
			//删除解压的文件夹
			FileUtil.deleteFile(upzipPath);
			//删除解压的文件json
			for (File file : jsonfileList) {
				FileUtil.deleteFile(new StringBuilder(jsonZipDir).append(File.separator).append(file.getName()).toString());
			}
		}
		return true;
	}
	
	/**
	 * Groups by pay org code; the records keep their list order within each group.
	 */
	private Map<String,List<DeductionTransactionInfo>> groupByData(List<DeductionTransactionInfo> list){
		return list.stream()
				.collect(Collectors.groupingBy(info -> info.getPayOrgId()));
	}
	
	/**
	 * Groups org 54 records by provinceId, so each key becomes one detail entry in the output
	 * JSON.
	 */
	private Map<String,List<DeductionTransactionInfo>> groupByDataProvinceId(List<DeductionTransactionInfo> list){
		return list.stream()
				.collect(Collectors.groupingBy(info -> info.getProvinceId()));
	}
	
	/**
	 * A blank version gives today's date plus FIRST_HHMM. Otherwise the version is parsed as
	 * yyyyMMddHHmm, moved forward by SPEN_TIME_HOUR with unit flag 3, and formatted back the same
	 * way.
	 */
	private String getNextVersion(String version) {
		if(StringUtils.isBlank(version)) {
			Date now = new Date();
			String dateStr = DateUtil.format(now, DateUtil.FORMAT_YYYYMMDD);
			return new StringBuilder(dateStr).append(FIRST_HHMM).toString();
		}
		
		Date versionDate = DateUtil.stringToDate(version, DateUtil.FORMAT_YYYYMMDDHHMM);
		Date nextVersionDate = DateUtil.addDay(versionDate, SPEN_TIME_HOUR, (short)3);
		return DateUtil.format(nextVersionDate, DateUtil.FORMAT_YYYYMMDDHHMM);
	}
	
	/**
	 * Writes an empty list as JSON to a fixed local path; the job itself never calls it.
	 */
	public static void main(String[] args) {
		File file = new File("D:\\usr\\test.txt");
		List<Object> list = new ArrayList<Object>();
		JsonUtils.writeValue(file, list);
		System.out.println();
	}

}
