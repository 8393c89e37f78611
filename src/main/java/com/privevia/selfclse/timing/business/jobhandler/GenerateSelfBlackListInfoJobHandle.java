/*
 * Builds, for the pay org named by the first job parameter, one zip of blacklist JSON files per
 * daily version, from the day after the highest version the monitor service reports up to
 * yesterday or a given end date. execute walks those days inclusively, skips any day that already
 * has a monitor row, loads the org's blacklist and passes it to generateFile, or to
 * generateEmptyZipFile when the list is empty. Each finished zip is recorded as a monitor row
 * marked not sent, and those rows decide where later runs resume. The JSON files are removed once
 * zipped, and a failure also removes the zip and rethrows, ending the run.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.persistense.beans.SelfBlackList;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.service.RuleService;
import com.privevia.selfclse.persistense.service.SelfBlackListService;
import com.privevia.selfclse.persistense.service.SendPayOrgMonitorService;
import com.privevia.selfclse.timing.business.dto.ETCTS_SELFALLBLACK_REQ;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import com.privevia.selfclse.timing.business.utils.FileUtil;
import com.privevia.selfclse.timing.business.utils.JsonUtils;
import com.privevia.selfclse.timing.business.utils.ZipMultiFile;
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

/**
 * 生成自服务黑名单列表信息JOB
 */
@JobHander(value = "generateSelfBlackListInfoJobHandle")
@Component
public class GenerateSelfBlackListInfoJobHandle extends IJobHandler {

	private static final Logger log = LoggerFactory.getLogger(GenerateSelfBlackListInfoJobHandle.class);
	/**
	 * 每个请求json文件存放最大记录数
	 */
	private static final int MAXJSONFILESIZE = 1000;
	/**
	 * Directory that holds both the temporary JSON files and the finished zips; every path below
	 * is built by joining it with a file name.
	 */
	@Value("${local.jsonZipDir}")
	private String jsonZipDir;
	@Autowired
	private SelfBlackListService selfBlackListService;
	@Autowired
	private SendPayOrgMonitorService sendPayOrgMonitorService;
	@Autowired
	private RuleService ruleService;

	@Override
	public ReturnT<String> execute(String... params) throws Exception {
		XxlJobLogger.log(">>>>>>>>start");
		// 不允许为空
		if (params == null || params.length == 0) {
			XxlJobLogger.log(">>>>>>>>error:payOrgId必填");
			return new ReturnT<>(ReturnT.FAIL_CODE, "error:payOrgId必填");
		}
		Date nowDate = new Date();
		// 获取当前前一天作为版本号
		String endVersion = DateUtil.format(DateUtil.addDay(nowDate, -1, (short) 2), DateUtil.FORMAT_YYYYMMDD);
		// The org id is taken as given; any further parameters beyond the second are ignored.
		String payOrgId = params[0];
		XxlJobLogger.log(">>>>>>>>params:{0},now:{1}", params.length, nowDate);
		// 传入endVersion时，endVersion不能晚于当前运行时间前一天
		if (params != null && params.length > 1) {
			// Date类型的endVersion
			Date endVersionDate = DateUtil.stringToDate(endVersion, DateUtil.FORMAT_YYYYMMDD);
			// compareTo returns -1 only when yesterday is earlier than the requested end, so a
			// requested end of yesterday or any earlier day passes, while today or a later day is
			// rejected.
			if (endVersionDate.compareTo(DateUtil.stringToDate(params[1], DateUtil.FORMAT_YYYYMMDD)) == -1) {
				XxlJobLogger.log(">>>>>>>>error:endVersion:{0}必须小于当天", endVersion);
				return new ReturnT<>(ReturnT.FAIL_CODE, "error:endVersion:" + endVersion + "必须小于当天");
			}
			// 使用传入的版本号
			endVersion = params[1];
		}
		// 获取最大版本号
		String maxVersion = sendPayOrgMonitorService.findOrgMaxVersion(
				SendPayOrgMonitor.SendFileTypeEnum.SELF_BLACK_LIST_INFO_DOWNLOAD.getCode(), payOrgId);
		// 开始生成版本
		Date startVersionDate;
		// This is either the computed yesterday or the accepted second parameter.
		Date endVersionDate = DateUtil.stringToDate(endVersion, DateUtil.FORMAT_YYYYMMDD);
		// With no earlier version the range shrinks to the single end day, so a first run builds
		// exactly one version.
		if (StringUtils.isNotBlank(maxVersion)) {
			// 开始版本起点
			startVersionDate = DateUtil.addDay(DateUtil.stringToDate(maxVersion, DateUtil.FORMAT_YYYYMMDD), 1, (short) 2);
		} else {
			startVersionDate = endVersionDate; // 第一次运行
		}
		// When maxVersion already equals the end day, start is end plus one and the run returns
		// FAIL, so repeating a finished run on the same day reports failure rather than doing
		// nothing.
		if (startVersionDate.compareTo(endVersionDate) == 1) {
			XxlJobLogger.log(">>>>>>>>error:endVersion:{0}必须大于startVersion:{1}", endVersionDate, startVersionDate);
			return new ReturnT<>(ReturnT.FAIL_CODE, "error:endVersion:" + endVersionDate + "必须大于startVersion:" + startVersionDate);
		}
		// compareTo < 1 means start is not after end, making the range inclusive: if maxVersion is
		// three days before the end, the loop builds three versions.
		while (startVersionDate.compareTo(endVersionDate) < 1) {
			String tempVersion = DateUtil.format(startVersionDate, DateUtil.FORMAT_YYYYMMDD);
			List<SendPayOrgMonitor> monitors = sendPayOrgMonitorService.findByCondition(payOrgId,
					tempVersion, SendPayOrgMonitor.SendFileTypeEnum.SELF_BLACK_LIST_INFO_DOWNLOAD.getCode());
			// 无需重复执行
			if (monitors != null && monitors.size() != 0) {
				// A day that already has a monitor row is skipped, though the run still ends with
				// SUCCESS.
				XxlJobLogger.log(">>>>>>>>error:currentVersion:{0}无需重复执行", tempVersion);
				// 下一个版本号
				startVersionDate = DateUtil.addDay(startVersionDate, 1, (short) 2);
				continue;
			}
			/* *******************查询黑名单记录************************* */
			List<SelfBlackList> selfBlackLists = selfBlackListService.findAllList(payOrgId);
            //如果没有黑名单记录，则也生成zip空文件
            if (selfBlackLists == null || selfBlackLists.isEmpty()){
                // findAllList takes no version, so every day in the range is built from the same
                // current contents of the blacklist.
                generateEmptyZipFile(payOrgId, tempVersion);
            }else {
			    // 打包zip
                generateFile(payOrgId, selfBlackLists, tempVersion);
            }
			// 下一个版本号
			startVersionDate = DateUtil.addDay(startVersionDate, 1, (short) 2);
		}
		XxlJobLogger.log(">>>>>>>>end");
		return ReturnT.SUCCESS;
	}

    /**
     * 生成zip空文件
     * @param payOrgId
     * @param version
     */
    private void generateEmptyZipFile(String payOrgId, String version) throws Exception {
        // Both builders use the same zip name per org and version, so a version's zip is
        // overwritten if built again.
        String zipFileName = "ETCTS_SELFALLBLACK_RES_" + payOrgId + "_" + version + ".zip";
        String zipUrl = jsonZipDir + "/" + zipFileName;

        // 需上传的文件路径
        List<String> jsonList = new ArrayList<>(1);
        try {
            //===========  创建空json文件  ===========
            // 获取json文件名称
            String jsonFileNameTemp = payOrgId + "_0_" + version + ".json";
            // A fixed 0 stands where generateFile puts a generated message id.
            String createJsonUrl = jsonZipDir + "/" + jsonFileNameTemp;
            File jsonFile = new File(createJsonUrl);
            //写入
            JsonUtils.writeValue(jsonFile, "");
            // 设置上传文件
            jsonList.add(jsonFileNameTemp);
            //------------------------------  end  --------------------------------

            // 创建文件
            File zipFile = new File(zipUrl);
            // 生成zip文件
            ZipMultiFile.zipFiles(jsonList.toArray(new String[jsonList.size()]), zipFile, jsonZipDir + File.separator);
            // 存入监控表
            SendPayOrgMonitor sendPayOrgMonitor = new SendPayOrgMonitor();
            // These fields match the ones generateFile sets, except that the empty flag is YES
            // here.
            sendPayOrgMonitor.setInsertTime(new Date());
            sendPayOrgMonitor.setVersion(version);
            sendPayOrgMonitor.setPayOrgid(payOrgId);
            sendPayOrgMonitor.setSendFileName(zipFileName);
            sendPayOrgMonitor.setSendFilePath(zipUrl);
            sendPayOrgMonitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.SELF_BLACK_LIST_INFO_DOWNLOAD.getCode());
            sendPayOrgMonitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
            sendPayOrgMonitor.setIsEmptyFile(SendPayOrgMonitor.IsEmptyFileEnum.YES.getCode());
            XxlJobLogger.log("生成zip空文件所在路径：{0}", zipUrl);
            // Once this row is saved, later runs treat this version as done.
            sendPayOrgMonitorService.saveIssueInfoMonitor(sendPayOrgMonitor, null, null);
        } catch (Exception e) {
            // A failure is logged and rethrown, so the run stops at this day with FAIL and the day,
            // which gets no monitor row, is built again by the next run.
            log.error("生成zip文件发生异常,orgId：{},version:{},error:{}", payOrgId, version, e);
            XxlJobLogger.log("生成zip文件发生异常,orgId：{0},version:{1},error:{2}", payOrgId, version, e.getMessage());
            // The zip may not exist yet if the failure came earlier; the delete is attempted
            // either way.
            FileUtil.deleteFile(zipUrl); // zip文件
            for (String file : jsonList) {
                FileUtil.deleteFile(jsonZipDir + File.separator + file); // json文件
            }
            throw e;
        } finally {
            // 删除已经被打包的json文件
            for (String file : jsonList) {
                // The finally block also runs on success, so only the zip is left in the directory
                // afterwards.
                FileUtil.deleteFile(jsonZipDir + File.separator + file); // json文件
            }
        }
    }

    /**
	 * 生成请求指定文件
	 * 
	 * @param payOrgId
	 * @param selfBlackLists
	 * @param version
	 */
	private void generateFile(String payOrgId, List<SelfBlackList> selfBlackLists, String version) throws Exception {
		// Holds bare file names, not paths, because the zip call and the cleanup both prefix them
		// with jsonZipDir.
		List<String> jsonList = new ArrayList<>(); // 需上传的文件路径
		// 生成的Zip文件名和文件位置
		String zipFileName = "ETCTS_SELFALLBLACK_RES_" + payOrgId + "_" + version + ".zip";
		// The zip's full path here is joined with File.separator.
		String zipUrl = jsonZipDir + File.separator + zipFileName;
		try {
			// The monitor row is created up front but filled and saved only after the zip has been
			// written, so a failed build leaves no row.
			SendPayOrgMonitor sendPayOrgMonitor = new SendPayOrgMonitor();
			int listSize = selfBlackLists.size();
			// Records are split into chunks of at most MAXJSONFILESIZE: 2500 records give num 0,
			// 1000 and 2000, yielding the slices 0 to 1000, 1000 to 2000 and 2000 to 2500, that is
			// three JSON files.
			for (int num = 0; num < listSize; num = num + MAXJSONFILESIZE) {
				if ((listSize - num) > 0) {
					// 需传输的对象集合
					List<ETCTS_SELFALLBLACK_REQ> selfallblackReqList = new ArrayList<>();
					// 每次取1000条
					List<SelfBlackList> pageList = selfBlackLists.subList(num,
							(num + MAXJSONFILESIZE) > listSize ? listSize : (num + MAXJSONFILESIZE));
					// Each blacklist row is copied field by field into the request DTO;
					// operateTime stays null when absent and is otherwise formatted with
					// DateUtil's date-time pattern.
					for (SelfBlackList selfBlackList : pageList) {
						ETCTS_SELFALLBLACK_REQ selfallblackReq = new ETCTS_SELFALLBLACK_REQ();
						selfallblackReq.setReason(selfBlackList.getReason())
								.setSignChannel(selfBlackList.getSignChannelCode())
								.setType(selfBlackList.getType())
								.setVehiclePlate(selfBlackList.getVehiclePlate())
								.setVehiclePlateColor(selfBlackList.getVehiclePlateColor())
								.setCardId(selfBlackList.getCardNo())
								.setObuId(selfBlackList.getObuId())
								.setStatus(selfBlackList.getStatus())
								.setOperateTime(selfBlackList.getOperateTime() == null ? null
										: DateUtil.format(selfBlackList.getOperateTime(),
												DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS))
								.setPayOrgId(selfBlackList.getPayOrgId());
						selfallblackReqList.add(selfallblackReq);
					}
					// 生成唯一id
					String messageId = ruleService.generateMessageId(payOrgId);
					// A message id is fetched for every chunk, so each JSON file of one version
					// gets its own name.
					String jsonFileName = payOrgId + "_" + messageId + "_" + version + ".json";
					String url = jsonZipDir + File.separator + jsonFileName;
					// 将参数写入json文件中
					File file = new File(url);
					// Each file holds one JSON array of at most 1000 request objects.
					JsonUtils.writeValue(file, selfallblackReqList);
					// 将json文件名称加入jsonList
					jsonList.add(jsonFileName);
					XxlJobLogger.log("生成json文件所在路径：{0}", url);
				}
			}
			// All chunk files of the version go into a single zip.
			File zipFile = new File(zipUrl);
			// 生成zip文件
			ZipMultiFile.zipFiles(jsonList.toArray(new String[jsonList.size()]), zipFile, jsonZipDir + File.separator);
			// 设置版本号
			sendPayOrgMonitor.setInsertTime(new Date());
			sendPayOrgMonitor.setVersion(version);
			sendPayOrgMonitor.setPayOrgid(payOrgId);
			sendPayOrgMonitor.setSendFileName(zipFileName);
			sendPayOrgMonitor.setSendFilePath(zipUrl);
			sendPayOrgMonitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.SELF_BLACK_LIST_INFO_DOWNLOAD.getCode());
			sendPayOrgMonitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
			// Marked as not empty, unlike the row from generateEmptyZipFile.
			sendPayOrgMonitor.setIsEmptyFile(SendPayOrgMonitor.IsEmptyFileEnum.NOT.getCode());
			XxlJobLogger.log("生成zip文件所在路径：{0}", zipUrl);
			// Saved through save, while the empty-file path uses saveIssueInfoMonitor.
			sendPayOrgMonitorService.save(sendPayOrgMonitor);
		} catch (Exception e) {
			// The log and cleanup match generateEmptyZipFile, and the rethrow ends execute's loop,
			// so later days in the range wait for the next run.
			log.error("生成zip文件发生异常,orgId：{},version:{},error:{}", payOrgId, version, e);
            XxlJobLogger.log("生成zip文件发生异常,orgId：{0},version:{1},error:{2}", payOrgId, version, e.getMessage());
			FileUtil.deleteFile(zipUrl); // zip文件
			for (String file : jsonList) {
				FileUtil.deleteFile(jsonZipDir + File.separator + file); // json文件
			}
			// Rethrowing after the cleanup passes the original exception out to the job framework.
			throw e;
		} finally {
			// 删除已经被打包的json文件
			for (String file : jsonList) {
				// Runs on success as well, so the chunk files are removed once they are inside the
				// zip.
				FileUtil.deleteFile(jsonZipDir + File.separator + file); // json文件
			}
		}
	}
}
