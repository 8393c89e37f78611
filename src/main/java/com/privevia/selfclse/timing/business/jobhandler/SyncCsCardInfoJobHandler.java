/*
 * Scheduled job that pulls card records from a remote customer service with request code "3027"
 * and stores them through CardInfoService. execute reads an optional parameter string: when both
 * vehiclePlate and vehiclePlateColor are given it fetches that one vehicle, otherwise
 * getVersionList cuts a time span into overlapping windows that are fetched and saved one after
 * another, each tagged with its end time as the version. bulidCardInfo turns each returned
 * BodyList into a CardInfo, deriving the pay org id from the face card number and, for the
 * PAY_ORG_PINGAN value, looking up a bound deposit card. Windows have no try around them, so an
 * exception in one window skips all later windows.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.persistense.beans.CardInfo;
import com.privevia.selfclse.persistense.beans.PingAnDepositCard;
import com.privevia.selfclse.persistense.common.enums.HadCreateSendFileEnum;
import com.privevia.selfclse.persistense.customer.CustomerService;
import com.privevia.selfclse.persistense.customer.dto.Body;
import com.privevia.selfclse.persistense.customer.dto.BodyList;
import com.privevia.selfclse.persistense.customer.dto.Customer;
import com.privevia.selfclse.persistense.customer.dto.Header;
import com.privevia.selfclse.persistense.exception.ErrorCodeException;
import com.privevia.selfclse.persistense.mapper.PingAnDepositCardMapper;
import com.privevia.selfclse.persistense.service.CardInfoService;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHander;
import com.xxl.job.core.log.XxlJobLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 二发同步卡接口 
 */
@JobHander(value="syncCsCardInfoJobHandler")
@Component
public class SyncCsCardInfoJobHandler extends IJobHandler {

	/**
	 * 平安支付机构标识
	 */
	public final static String PAY_ORG_PINGAN="55";
	/**
	 * 同步时间段 分钟
	 */
	private static int SPEN_TIME_MINUTE = 10;
	@Autowired
	private CardInfoService cardInfoService;
	@Resource
	private CustomerService customerService;
	@Autowired
	private PingAnDepositCardMapper pingAnDepositCardMapper;
	@Override
    public ReturnT<String> execute(String... params) throws Exception {
        XxlJobLogger.log(">>>>>>>>获取卡信息接口,支持参数格式startTime=yyyyMMddHHmm&endTime=yyyyMMddHHmm&vehiclePlate=&vehiclePlateColor=");
        //参数
        Map<String, String> paramsMap = new HashMap<String, String>();
        // Only the first argument is read; without one the map stays empty, which sends execution
        // down the time-window path.
        if(params !=null && params.length >0) {
        	paramsMap = parseParameters(params[0]);
        }
        //拉取车牌信息
        String maxCardVersion = cardInfoService.getMaxVersion();
        // Both plate and color must be non-blank to take the single-vehicle path; one of them
        // alone falls through to the time windows.
        if(StringUtils.isNotBlank(paramsMap.get("vehiclePlate")) && StringUtils.isNotBlank(paramsMap.get("vehiclePlateColor"))) {
        	Body body = new Body();
        	body.setVehiclePlate(paramsMap.get("vehiclePlate"));
        	// Integer.valueOf throws NumberFormatException for a non-numeric color, which escapes
        	// execute.
        	body.setVehiclePlateColor(Integer.valueOf(paramsMap.get("vehiclePlateColor")));
        	// A null version means cards saved on this path get no csUpdateVersion.
        	syncCardInfoList(body,null);
        }else {
        	//查询
        	List<List<String>>  allCardVersionList =  getVersionList(paramsMap,maxCardVersion);
        	// An empty window list, for example when the start is after the end, makes the job
        	// return SUCCESS without calling the remote service.
        	for(List<String> timeRange : allCardVersionList) {
        		// The version is the window end reformatted to yyyyMMddHHmm, the same pattern
        		// getVersionList uses to parse maxVersion.
        		String version = DateUtil.format(DateUtil.stringToDate(timeRange.get(1),DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS),DateUtil.FORMAT_YYYYMMDDHHMM);
        		XxlJobLogger.log(timeRange+">>>二发同步卡接口 start ");
        		Body body = new Body();
            	body.setStartTime(timeRange.get(0));
            	body.setEndTime(timeRange.get(1));
            	syncCardInfoList(body,version);
            	XxlJobLogger.log(timeRange+">>>二发同步卡接口 end ");
        	}
        }
        return ReturnT.SUCCESS;
    }
	

	/**
	 * Sends one 3027 request and saves the whole response in a single saveCardSyncInfo call. A
	 * null response, body or body list is only logged, so the job still reports success; an empty
	 * list still reaches saveCardSyncInfo with no cards.
	 */
	private void syncCardInfoList(Body body,String version) throws ErrorCodeException {
		Customer customer = customerService.send("3027", body);
		XxlJobLogger.log("二发同步卡接口 响应 "+customer);
		if(customer == null) {
			XxlJobLogger.log("二发同步卡接口响应为空");
			return;
		}
		Body repsoneBody = customer.getBody();
		Header header = customer.getHeader();
		if(repsoneBody == null) {
			 // The header may be null too, in which case an empty description is logged.
			 XxlJobLogger.log("二发同步卡接口响应:"+ (header == null ? "" : header.getDescription()));
			 return;
		}
		List<BodyList> bodyInfoList = repsoneBody.getBodyList();
		if(bodyInfoList  == null) {
			XxlJobLogger.log("二发同步卡接口响应:BodyList为空");
			return;
		}
		List<CardInfo> cardInfoList = new ArrayList<CardInfo>();
		for(BodyList bodyInfo : bodyInfoList) {
			CardInfo cardInfo = bulidCardInfo(bodyInfo,version);
			cardInfoList.add(cardInfo);
		}
		cardInfoService.saveCardSyncInfo(version,cardInfoList);
	}
	
	/**
	 * signChannel, csUpdateVersion and lastUpdateTime are set only when their source is non-blank,
	 * whereas insertTime is always parsed from createTime.
	 */
	private CardInfo bulidCardInfo(BodyList bodyInfo,String version) {
		CardInfo cardInfo = new CardInfo();
		cardInfo.setAgencyCode(bodyInfo.getOrgCode());
		cardInfo.setVehiclePlate(bodyInfo.getVehiclePlate());
		cardInfo.setVehiclePlateColor(String.valueOf(bodyInfo.getVehiclePlateColor()));
		cardInfo.setVehicleClass(String.valueOf(bodyInfo.getVehicleClass()));
		cardInfo.setFaceCardNum(bodyInfo.getFaceCardNum());
		cardInfo.setCardType(String.valueOf(bodyInfo.getCardType()));
		cardInfo.setIdType(String.valueOf(bodyInfo.getIdType()));
		cardInfo.setIdNum(bodyInfo.getIdNum());
		cardInfo.setUserProperties(String.valueOf(bodyInfo.getUserProperties()));
		cardInfo.setTel(bodyInfo.getTel());
		cardInfo.setState(String.valueOf(bodyInfo.getState()));
		if(StringUtils.isNotBlank(bodyInfo.getSignChannel())) {
			cardInfo.setSignChannel(bodyInfo.getSignChannel());
		}
		cardInfo.setInsertTime(DateUtil.stringToDate(bodyInfo.getCreateTime(),DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS));
		if(StringUtils.isNotBlank(version))
			cardInfo.setCsUpdateVersion(version);
		if(StringUtils.isNotBlank(bodyInfo.getLastModifyTime())) {
			cardInfo.setLastUpdateTime(DateUtil.stringToDate(bodyInfo.getLastModifyTime(),DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS));
		}
		// Only a pay org id equal to PAY_ORG_PINGAN triggers a database lookup by plate and color,
		// one query per such row; when no bound card is found depositCardNo stays unset.
		String payOrgId = getPayOrgId(bodyInfo.getFaceCardNum());
		if(PAY_ORG_PINGAN.equals(payOrgId)) {
			//车牌去活动查询
			PingAnDepositCard pingAnDepositCard = pingAnDepositCardMapper.getHadBindVehByVehicle(bodyInfo.getVehiclePlate(), bodyInfo.getVehiclePlateColor());
			if(pingAnDepositCard != null) {
				cardInfo.setDepositCardNo(pingAnDepositCard.getDepositCardNo());
			}
		}
		// Every built card carries the NOT_CREATE code and the pay org id, which is empty for face
		// card numbers that are not 16 or 20 characters long.
		cardInfo.setHadCreateSendFile(HadCreateSendFileEnum.NOT_CREATE.getCode());
		cardInfo.setPayOrgId(payOrgId);
		return cardInfo;
	}
	
	/**
	 * 按参数或最大版本号切分同步时间段
	 * @param maxVersion 格式: yyyyMMddHHmm
	 */
	private static List<List<String>> getVersionList(Map<String, String> parms,String maxVersion) {
		// Each entry is a two-element list of start and end, both formatted with
		// FORMAT_YYYY_MM_DDTHH_MM_SS, which execute uses to parse the end back.
		List<List<String>> versionList = new ArrayList<List<String>>();
		XxlJobLogger.log(">>>>>>>>parms:"+parms+",maxVersion:"+maxVersion);
		Date startDate ;
		Date endDate ;
		// Explicit times replace maxVersion only when both startTime and endTime are present; one
		// of them alone is ignored.
		if(StringUtils.isNotBlank(parms.get("startTime")) && StringUtils.isNotBlank(parms.get("endTime"))) {
			startDate = DateUtil.stringToDate(parms.get("startTime"), DateUtil.FORMAT_YYYYMMDDHHMM);
			endDate = DateUtil.stringToDate(parms.get("endTime"), DateUtil.FORMAT_YYYYMMDDHHMM);
			// Equal start and end pass this check but yield no windows, because the loop needs
			// start before end.
			if(startDate.after(endDate)) {
				XxlJobLogger.log("startTime不能大于endTime");
				return versionList;
			}
		}else {
			startDate = DateUtil.stringToDate(maxVersion, DateUtil.FORMAT_YYYYMMDDHHMM);
			// Formatting now and parsing it back drops the seconds, so the span ends on the
			// current whole minute.
			endDate = DateUtil.stringToDate(DateUtil.format(new Date(), DateUtil.FORMAT_YYYYMMDDHHMM), DateUtil.FORMAT_YYYYMMDDHHMM);
			
			if(startDate.after(endDate)) {
				XxlJobLogger.log("maxVersionDate不能大于nowTime");
				return versionList;
			}
		}
        //按SPEN_TIME_MINUTE分钟切分时间段，每段起点前移5分钟
        while (startDate.before(endDate)) {
        	// Each pass steps back 5 and then forward SPEN_TIME_MINUTE (10), so each window is 10
        	// long, overlaps the previous one by 5 and advances 5. Taking the loop comment's
        	// minutes, start 10:00 and end 10:30 give six windows: 9:55-10:05, 10:00-10:10, and so
        	// on up to 10:20-10:30.
        	startDate = DateUtil.addDay(startDate, -5, (short)4);
        	List<String> dateList = new ArrayList<String>();
        	dateList.add(DateUtil.format(startDate, DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS));
        	// compareTo < 1 keeps the full step while it lands at or before endDate; otherwise the
        	// window is cut at endDate, which also ends the loop. With start 10:00 and end 10:07
        	// this gives 9:55-10:05, then 10:00-10:07.
        	if(DateUtil.addDay(startDate,SPEN_TIME_MINUTE, (short)4).compareTo(endDate)<1) {
        		startDate = DateUtil.addDay(startDate,SPEN_TIME_MINUTE, (short)4);
        	}else {
        		startDate = endDate;
        	}
        	dateList.add(DateUtil.format(startDate, DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS));
        	versionList.add(dateList);
        }
		return versionList;
	}
	 /**
	  * Pairs are kept only if they split into exactly two parts. "a=" and "a" are dropped, and so
	  * is any value containing "=", so an empty "vehiclePlate=" from the documented format adds no
	  * key; a repeated key keeps its last value.
	  */
	 public static Map<String, String> parseParameters(String parameterString) {
		Map<String, String> parametersMap = new HashMap<>();
	    String[] keyValuePairs = parameterString.split("&");
	    for (String pair : keyValuePairs) {
	        String[] keyValue = pair.split("=");
	        if (keyValue.length == 2) {
	            String key = keyValue[0];
	            String value = keyValue[1];
	            parametersMap.put(key, value);
	        }
	    }
	    return parametersMap;
	}
	 
	 /**
	  * 截取用户标识  16或者20
	  */
	 public static String getPayOrgId(String faceCardNum) {
		 // A 16-character number yields its 7th and 8th characters and a 20-character one its 11th
		 // and 12th; any other length, or a blank or null number, gives an empty string.
		 if(StringUtils.isNotBlank(faceCardNum)) {
			 if( faceCardNum.length()== 16) {
				 return faceCardNum.substring(6, 8);
			 }else if( faceCardNum.length()== 20) {
				 return faceCardNum.substring(10, 12);
			 }
		 }
		 return "";
	 }
}
