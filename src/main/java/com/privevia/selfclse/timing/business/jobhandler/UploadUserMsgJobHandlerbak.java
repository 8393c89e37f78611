/*
 * Pulls user, OBU and card records from a remote HTTP service and writes them to the database in
 * batches of 50, fetching one version per record type on each run. execute runs three phases in
 * fixed order, users, OBUs and then cards. Each phase asks getVersionList for the version to
 * fetch, either the job parameter or the stored maximum plus one. getUserList, getObuList or
 * getCardList then query every configured sysCode/token pair through getUserInfo. The merged list
 * is written through that type's service, and the first exception ends the run.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.alibaba.fastjson.JSON;
import com.privevia.selfclse.persistense.beans.CardInfo;
import com.privevia.selfclse.persistense.beans.ObuInfo;
import com.privevia.selfclse.persistense.beans.SysTokenInfo;
import com.privevia.selfclse.persistense.beans.UserInfo;
import com.privevia.selfclse.persistense.common.enums.FileTypeEnum;
import com.privevia.selfclse.persistense.service.CardInfoService;
import com.privevia.selfclse.persistense.service.ObuInfoService;
import com.privevia.selfclse.persistense.service.UserInfoService;
import com.privevia.selfclse.timing.business.utils.HttpClientUtil;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.log.XxlJobLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class UploadUserMsgJobHandlerbak extends IJobHandler {
	private static Logger logger = LoggerFactory.getLogger(UploadUserMsgJobHandlerbak.class);

	/**
	 * Rows passed to each insertOrUpdate call; all three loops in execute step by this value.
	 */
	private static final int MAXSQLFILESIZE = 50;
	/**
	 * Endpoint that every request in this class is POSTed to.
	 */
	@Value("${clse.slef.url}")
	private String convergeUrl;
	/**
	 * Comma-separated sysCode:token pairs, split by getReqFileName; each pair becomes one request
	 * per version and record type.
	 */
	@Value("${clse.slef.sysCode.token}")
	private String sysCodetoken;
	@Value("${clse.loaclTempPath}")
	private String loaclTempPath;
	/**
	 * 文件前缀
	 */
	private static final String prefix = "BASIC_CARDOBUBLACKLIST_RES_";
	/**
	 * 文件扩展名
	 */
	private static final String SUFFIX_TXT = ".txt";
	@Autowired
	private UserInfoService userInfoService;
	@Autowired
	private CardInfoService cardInfoService;
	@Autowired
	private ObuInfoService obuInfoService;

	@Override
	public ReturnT<String> execute(String... params) throws Exception {
		XxlJobLogger.log(">>>>>>>>start");
		
		try {
			//用户信息接口
			XxlJobLogger.log(">>>>>>>>获取用户信息");
			String maxUserVersion = userInfoService.getMaxVersion();
			// A first parameter of exactly eight characters pins the version for all three phases.
			// Any other parameter falls back to each store's maximum.
			List<String> allUserVersionList = getVersionList(params == null?null:params[0], maxUserVersion);
			for (String version : allUserVersionList) {
				List<UserInfo> userInfoList = getUserList(convergeUrl, sysCodetoken,FileTypeEnum.USER.getCode(), version);

				// Declared inside the version loop so it starts at 50 again for each version,
				// after the previous version's last batch may have shrunk it.
				int chunkSize = MAXSQLFILESIZE;
				int listSize = CollectionUtils.isEmpty(userInfoList)?0:userInfoList.size();	
				// Batches of 50: 120 records give [0,50), [50,100), [100,120). chunkSize shrinks
				// only on the last partial batch.
				for (int i=0; i<listSize; i+=MAXSQLFILESIZE){
					if(i+MAXSQLFILESIZE > listSize){
						chunkSize = listSize - i;
					}
					List<UserInfo> newList = userInfoList.subList(i, i+chunkSize);
					userInfoService.insertOrUpdate(newList,version);
				}
				
			}
			
			//OBU信息接口
			XxlJobLogger.log(">>>>>>>>获取OBU信息接口");
			// Read only after the user phase has finished, from the OBU store's own maximum.
			String maxObuVersion = obuInfoService.getMaxVersion();
			List<String> allObuVersionList = getVersionList(params == null?null:params[0], maxObuVersion);
			for (String version : allObuVersionList) {
				List<ObuInfo> obuInfoList = getObuList(convergeUrl, sysCodetoken, FileTypeEnum.OBU.getCode(),version);

				int chunkSize = MAXSQLFILESIZE;
				int listSize = CollectionUtils.isEmpty(obuInfoList)?0:obuInfoList.size();	
				// Same batching as the user phase: 70 records give [0,50) and [50,70).
				for (int i=0; i<listSize; i+=MAXSQLFILESIZE){
					if(i+MAXSQLFILESIZE > listSize){
						chunkSize = listSize - i;
					}
					List<ObuInfo> newList = obuInfoList.subList(i, i+chunkSize);
					obuInfoService.insertOrUpdate(newList,version);
				}
				
			}
			//卡信息接口
			XxlJobLogger.log(">>>>>>>>获取卡信息接口");
			// The card phase runs only when both earlier phases succeeded, and it uses the card
			// store's own maximum.
			String maxCardVersion = cardInfoService.getMaxVersion();
			List<String> allCardVersionList = getVersionList(params == null?null:params[0], maxCardVersion);
			for (String version : allCardVersionList) {
				
				List<CardInfo> cardInfoList = getCardList(convergeUrl, sysCodetoken, FileTypeEnum.CARD.getCode(),version);
				int chunkSize = MAXSQLFILESIZE;
				int listSize = CollectionUtils.isEmpty(cardInfoList)?0:cardInfoList.size();	
				// Same 50-row batching; the CARD file type picks the card records on the remote
				// side of the request.
				for (int i=0; i<listSize; i+=MAXSQLFILESIZE){
					if(i+MAXSQLFILESIZE > listSize){
						chunkSize = listSize - i;
					}
					List<CardInfo> newList = cardInfoList.subList(i, i+chunkSize);
					cardInfoService.insertOrUpdate(newList,version);
				}
				
			}

		} catch (Exception e) {
			// Any exception stops the remaining phases and fails the job; batches already written
			// stay written.
			logger.error("发生未知异常", e);
			XxlJobLogger.log(">>>>>>>>>>发生未知异常:{0}", e.getMessage());
			return ReturnT.FAIL;
		}
		XxlJobLogger.log(">>>>>>>>end");
		return ReturnT.SUCCESS;
	}
	//获取用户信息接口
	public static JSONObject getUserInfo(String convergeUrl,String sysCode,String token,String fileType,String version) throws Exception {
		Map<String, String> map = new HashMap<>();
		JSONObject response = new JSONObject();
		try {
			map.put("sysCode",sysCode);
			map.put("token",token);
			map.put("fileType",fileType);
			map.put("version",version);
			logger.info("获取个用户信息接口:请求参数" + "{sysCode=" + sysCode + ", fileType=" + fileType + ", version=" + version + "}");
			String responseText = HttpClientUtil.doPost(convergeUrl, map);

			response = JSONObject.fromObject(responseText);

			logger.info("获取用户信息接口:返回参数" + response.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return response;
	}
	
	/**
	 * Splits the configured string into sysCode/token pairs. For example, "A:x,B:y,C" gives A/x
	 * and B/y, because entries without ':' are skipped. Only the first two parts of an entry are
	 * used, so "A:x:z" gives A/x. Null or empty input gives an empty list, so no requests are
	 * sent. Any exception is printed, and the pairs parsed so far are returned.
	 */
	public static List<SysTokenInfo> getReqFileName(String sysCodetoken){
		List<SysTokenInfo> sysTokenInfoList = new ArrayList<SysTokenInfo>();
		try {
			if(StringUtils.isEmpty(sysCodetoken)){
				return sysTokenInfoList;
			}
			String[] entries;
			// A string without commas is taken as one entry, which gives the same result split
			// would.
			if (sysCodetoken.indexOf(",") == -1) {
				   entries = new String[1];
				   entries[0] = sysCodetoken;
			} else {
				   entries = sysCodetoken.split(",");
			}
           for(String entry: entries){
				if (entry.indexOf(":") > -1) {
					String[] sysTokenArr = entry.split(":", -1);
					SysTokenInfo sysTokenInfo = new SysTokenInfo();
					sysTokenInfo.setSysCode(sysTokenArr[0]);
					// An entry ending in ':' keeps its empty token, so the pairs after it are still read.
					sysTokenInfo.setToken(sysTokenArr[1]);
					sysTokenInfoList.add(sysTokenInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sysTokenInfoList;
	}
	
	//用户信息
	public static List<UserInfo> getUserList(String url, String sysCodetoken,String fileType,String version) throws Exception {
		List<SysTokenInfo> sysTokenInfoList = getReqFileName(sysCodetoken);
		List<UserInfo> userInfoList = new ArrayList<UserInfo>();
		try {
			for(SysTokenInfo sysTokenInfo: sysTokenInfoList){
				JSONObject jsonObject = getUserInfo(url, sysTokenInfo.getSysCode(), sysTokenInfo.getToken(),fileType,version);
				if (jsonObject.has("count")) {
					// A non-numeric count or unparsable data throws, and the catch below passes it
					// on, so no partial list is stored for the version.
					int count = Integer.valueOf(jsonObject.get("count").toString());
					if (count > 0) {
						List<UserInfo> resList = JSON.parseArray(String.valueOf(jsonObject.get("data")), UserInfo.class);
						logger.info("用户信息接口记录条数" + resList.size());
						userInfoList.addAll(resList);
					}	
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return userInfoList;
	}
	
	
	//OBU信息
	public static List<ObuInfo> getObuList(String url, String sysCodetoken,String fileType,String version) throws Exception {
		List<SysTokenInfo> sysTokenInfoList = getReqFileName(sysCodetoken);
		List<ObuInfo> obuInfoList = new ArrayList<ObuInfo>();
		try {
			for(SysTokenInfo sysTokenInfo: sysTokenInfoList){
				JSONObject jsonObject = getUserInfo(url, sysTokenInfo.getSysCode(), sysTokenInfo.getToken(),fileType,version);
				if (jsonObject.has("count")) {
					int count = Integer.valueOf(jsonObject.get("count").toString());
					if (count > 0) {
						List<ObuInfo> resList = JSON.parseArray(String.valueOf(jsonObject.get("data")), ObuInfo.class);
						logger.info("OBU信息接口记录条数" + resList.size());
						obuInfoList.addAll(resList);
					}			
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return obuInfoList;
	}
	
	//卡信息
	public static List<CardInfo> getCardList(String url, String sysCodetoken,String fileType,String version) throws Exception {
		List<SysTokenInfo> sysTokenInfoList = getReqFileName(sysCodetoken);
		List<CardInfo> cardInfoList = new ArrayList<CardInfo>();
		try {
			for(SysTokenInfo sysTokenInfo: sysTokenInfoList){
				JSONObject jsonObject = getUserInfo(url, sysTokenInfo.getSysCode(), sysTokenInfo.getToken(),fileType,version);
				if (jsonObject.has("count")) {
					int count = Integer.valueOf(jsonObject.get("count").toString());
					if (count > 0) {
						List<CardInfo> resList = JSON.parseArray(String.valueOf(jsonObject.get("data")), CardInfo.class);
						logger.info("卡信息接口记录条数" + resList.size());
						cardInfoList.addAll(resList);
					}
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return cardInfoList;
	}
	
	// An 8-digit parm is used as is; otherwise the version after maxVersion is requested
	private static List<String> getVersionList(String parm, String maxVersion){

		List<String> versionList = new ArrayList<String>();
		XxlJobLogger.log(">>>>>>>>parm:"+parm+",maxVersion:"+maxVersion);
		// A blank parameter, or one of any other length, is ignored in favour of the stored
		// maximum.
		if (StringUtils.isNotBlank(parm) && parm.length() == 8) {
			versionList.add(parm);
			return versionList;
		}
		// Leading zeros are stripped before parsing. An all-zero or null maxVersion (empty table)
		// counts as 0, so the first version requested is "00000001".
		String versionDigits = StringUtils.defaultIfEmpty(StringUtils.stripStart(maxVersion, "0"), "0");
		// Example: maxVersion "00000010" strips to "10", becomes 11 and is padded back to
		// "00000011". Text with non-digits makes Integer.valueOf throw, and execute turns that
		// into a failed run. %08d pads to at least eight digits, so a larger number comes out
		// longer.
		maxVersion = String.format("%08d", Integer.valueOf(versionDigits) +1);
		// Only one version is returned per call, so any later versions wait for later runs.
		versionList.add(maxVersion);
		
		return versionList;
	}
	

	public static void main(String[] args) {
		// Prints [00000011], because the blank first argument falls through to the stored-version
		// branch.
		System.out.println(getVersionList("","00000010"));
	}
}
