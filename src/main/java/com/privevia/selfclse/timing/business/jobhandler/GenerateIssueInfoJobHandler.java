/*
 * Builds zip packages of card and OBU issue records for each payment organization, one per version
 * time slot, and records each package in the send monitor table. execute first works out the
 * slots, running from an hour-aligned start up to now. It then loads the monitors already recorded
 * for that range and the pending card and OBU rows, grouped by organization code. For the latest
 * slot, generateFile writes JSON batches and zips them, unless a non-empty package is already
 * recorded; for each slot with no recorded package, generateEmptyZipFile writes a placeholder zip,
 * except the latest slot when the organization has data. The "orgId_version" key built by
 * groupByMonitorData must match the keys checked in execute and generateFile, and the JSON files
 * are deleted after zipping, so only the zip and its monitor row remain.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.persistense.beans.CardInfo;
import com.privevia.selfclse.persistense.beans.ObuInfo;
import com.privevia.selfclse.persistense.beans.SelfPayOrgInfo;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor;
import com.privevia.selfclse.persistense.common.enums.PayOrgEnum;
import com.privevia.selfclse.persistense.common.enums.SendStatusEnum;
import com.privevia.selfclse.persistense.service.CardInfoService;
import com.privevia.selfclse.persistense.service.ObuInfoService;
import com.privevia.selfclse.persistense.service.RuleService;
import com.privevia.selfclse.persistense.service.SelfPayOrgInfoService;
import com.privevia.selfclse.persistense.service.SendPayOrgMonitorService;
import com.privevia.selfclse.timing.business.dto.ISSUEINFO_CARD_RECORD;
import com.privevia.selfclse.timing.business.dto.ISSUEINFO_HEAD;
import com.privevia.selfclse.timing.business.dto.ISSUEINFO_OBU_RECORD;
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
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Registered under the name "generateIssueInfoJobHandler", which the scheduler uses to invoke
 * execute; it is also a Spring bean, so the services and directory below are injected.
 */
@JobHander(value="generateIssueInfoJobHandler")
@Component
/**
* xxl-job 执行器调用的生成 ISSUEINFO 发行信息文件的任务
*/
public class GenerateIssueInfoJobHandler extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(GenerateIssueInfoJobHandler.class);

    /**
     * Upper bound on card records and on OBU records per JSON file; generateFile cuts both lists
     * at the same offsets, so one file holds up to 1000 of each.
     */
    private static final int MAXJSONFILESIZE = 1000;
    //起始版本时间的分钟数
    private String FIRST_MM = "00";
    //版本时间是当前时间往前 2 个小时
    private Integer LIMIT_HOUR = -2;
    /**
     * Step between successive version slots, passed to DateUtil.addDay with unit code 4 in
     * execute.
     */
    private int SPEN_TIME_MINUTE = 15;

    /**
     * Working directory for both the temporary JSON files and the zips that remain, set from the
     * local.jsonZipDir property.
     */
    @Value("${local.jsonZipDir}")
    private String jsonZipDir;
    @Autowired
    private SelfPayOrgInfoService selfPayOrgInfoService;
    @Autowired
    private SendPayOrgMonitorService sendPayOrgMonitorService;
    @Autowired
    private CardInfoService cardInfoService;
    @Autowired
    private ObuInfoService obuInfoService;
    @Autowired
    private RuleService ruleService;

    @Override
    public ReturnT<String> execute(String... params) throws Exception {
        XxlJobLogger.log(">>>>>>>>start");
        Date now = new Date();
        XxlJobLogger.log(">>>>>>>>params:{0},now:{1}",params,now);
        // The parameters override the defaults for this run only. A non-numeric second parameter
        // throws before any work is done.
        String firstMm = FIRST_MM;
        Integer limitHour = LIMIT_HOUR;
        // For example, the single parameter "30" gives a start minute of 30 with the default
        // offset; only a second parameter changes the offset.
        if(params!=null && params.length> 0){
            firstMm = params[0];
        }
        if(params!=null && params.length> 1){
            limitHour = Integer.valueOf(params[1]);
        }
        List<SelfPayOrgInfo> payOrgList = selfPayOrgInfoService.getAllList();
        List<Date> dateList = new ArrayList<>();
        //版本时间是当前时间往前 2 个小时
        Date versionDate = getPreFirstVersionDate(now,limitHour,firstMm);
        // Collects the start slot and each following step up to and including now, so the last
        // entry is the newest slot that has begun and the first is the oldest slot to backfill.
        while(versionDate.compareTo(now)<=0){
            dateList.add(versionDate);
            versionDate = DateUtil.addDay(versionDate,SPEN_TIME_MINUTE,(short)4);
        }
        // If the start lies after now, the list is empty and get(-1) throws
        // IndexOutOfBoundsException, so a firstMm or limitHour that moves the start past now fails
        // the run here.
        String currenVersion = getVersionDate(dateList.get(dateList.size()-1));
        XxlJobLogger.log(">>>>>>>>currenVersion:{0}",currenVersion);
        // Loads packages already recorded from the first slot through now's version, for this file
        // type only; they decide both whether the current package is skipped and which older slots
        // still need an empty file.
        List<SendPayOrgMonitor> monitors = sendPayOrgMonitorService.findByVersion(getVersionDate(dateList.get(0)),getVersionDate(now),SendPayOrgMonitor.SendFileTypeEnum.AFTER_ISSUEINFO_DOWNLOAD.getCode());
        Map<String,List<SendPayOrgMonitor>> monitorsMap = groupByMonitorData(monitors);
        // The same now is passed to both queries, so cards and OBUs are selected against one
        // cut-off.
        List<CardInfo> cardList = cardInfoService.findNeedGenerateFileList(now);
        List<ObuInfo> obuList = obuInfoService.findNeedGenerateFileList(now);
        Map<String,List<CardInfo>> cardMap = groupByCardData(cardList);
        Map<String,List<ObuInfo>> obuMap = groupByObuData(obuList);

        // Exceptions from either generator are rethrown, so a failure for one organization ends
        // the run and leaves later organizations unprocessed in that run.
        for (SelfPayOrgInfo selfPayOrgInfo : payOrgList) {
            List<CardInfo> cardInfos = cardMap.get(selfPayOrgInfo.getCode());
            List<ObuInfo> obuInfos = obuMap.get(selfPayOrgInfo.getCode());
            // cardInfos or obuInfos is null when the organization has no rows; generateFile treats
            // null as size zero.
            if(CollectionUtils.isNotEmpty(cardInfos)||CollectionUtils.isNotEmpty(obuInfos)){
                generateFile(selfPayOrgInfo.getCode(),cardInfos,obuInfos,monitorsMap,currenVersion);
            }
            for (Date selVersionDate:dateList){
                String selVersion = getVersionDate(selVersionDate);
                // monitorsMap is not refreshed after generateFile, so this check still passes for
                // the current slot; the condition below stops an empty file being added beside a
                // data package. Example: with three slots and pending cards, the last slot gets
                // the data zip and the two earlier slots get empty zips only if they have no
                // monitor row.
                if(!monitorsMap.containsKey(selfPayOrgInfo.getCode()+"_"+selVersion)){
                    //如果不是当前版本或者当前版本且没数据才生成空文件
                    if(!currenVersion.equals(selVersion) || (currenVersion.equals(selVersion)&&CollectionUtils.isEmpty(cardInfos) && CollectionUtils.isEmpty(obuInfos))){
                        generateEmptyZipFile(selfPayOrgInfo.getCode(),selVersion);
                    }
                }
            }
        }

        XxlJobLogger.log(">>>>>>>>end");
        return ReturnT.SUCCESS;
    }

    /**
     * Writes a placeholder for one organization and slot: one JSON file with message id "0" and an
     * empty-string body, zipped under the same name pattern as a data package, then recorded as an
     * empty, unsent monitor row with no card or OBU numbers.
     */
    private void generateEmptyZipFile(String orgId, String version) throws Exception {
        String zipFileName = new StringBuilder("BASIC_ISSUEINFO_RES_").append(orgId)
                .append("_").append(version).append(".zip").toString();
        String zipUrl = new StringBuilder(jsonZipDir).append("/").append(zipFileName).toString();
        List<String> jsonList = new ArrayList<>(1);
        try{
            String jsonFileName = new StringBuilder(String.valueOf(orgId)).append("_").append("0")
                    .append("_").append(version).append(".json").toString();
            String jsonUrl = new StringBuilder(jsonZipDir).append("/").append(jsonFileName).toString();
            File jsonFile = new File(jsonUrl);
            JsonUtils.writeValue(jsonFile,"");
            jsonList.add(jsonFileName);

            File zipFile = new File(zipUrl);
            ZipMultiFile.zipFiles(jsonList.toArray(new String[jsonList.size()]),zipFile,new StringBuilder(jsonZipDir).append(File.separator).toString());
            SendPayOrgMonitor sendPayOrgMonitor = new SendPayOrgMonitor();
            sendPayOrgMonitor.setInsertTime(new Date());
            sendPayOrgMonitor.setVersion(version);
            sendPayOrgMonitor.setPayOrgid(orgId);
            sendPayOrgMonitor.setSendFileName(zipFileName);
            sendPayOrgMonitor.setSendFilePath(zipUrl);
            sendPayOrgMonitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.AFTER_ISSUEINFO_DOWNLOAD.getCode());
            sendPayOrgMonitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
            sendPayOrgMonitor.setIsEmptyFile(SendPayOrgMonitor.IsEmptyFileEnum.YES.getCode());
            XxlJobLogger.log("生成zip空文件所在路径：{0}",zipUrl);
            // The row is saved only after the zip exists; if zipping or saving fails, the catch
            // removes the zip so it is not left without its row.
            sendPayOrgMonitorService.saveIssueInfoMonitor(sendPayOrgMonitor,null,null);
        }catch (Exception e){
            e.printStackTrace();
            FileUtil.deleteFile(zipUrl);
            for (String jsonFileName :jsonList) {
                String jsonUrl = new StringBuilder(jsonZipDir).append(File.separator).append(jsonFileName).toString();
                FileUtil.deleteFile(jsonUrl);
            }
            throw e;
        }finally {
            // The finally also runs after a successful save, so the JSON file never outlives this
            // call; only the zip stays.
            for (String jsonFileName :jsonList) {
                String jsonUrl = new StringBuilder(jsonZipDir).append(File.separator).append(jsonFileName).toString();
                FileUtil.deleteFile(jsonUrl);
            }
        }
    }

    /**
     * Builds the data package for the current slot. A single offset steps by MAXJSONFILESIZE over
     * the longer of the two lists; each batch takes cards from the offset up to the smaller of
     * offset plus 1000 and the card count, and OBUs the same way while that list still has items,
     * and each batch becomes one JSON file with its own message id.
     */
    private void generateFile(String orgId,List<CardInfo> cardInfos, List<ObuInfo> obuInfos,Map<String,List<SendPayOrgMonitor>> monitorsMap,String version) throws Exception {
        // Only the first recorded monitor for the key is checked. An existing non-empty package
        // means nothing is built; an existing empty one is replaced by a data package with the
        // same zip name.
        if(monitorsMap.containsKey(orgId+"_"+version)){
            List<SendPayOrgMonitor> monitors = monitorsMap.get(orgId+"_"+version);
            if(monitors.get(0).getIsEmptyFile().equals(SendPayOrgMonitor.IsEmptyFileEnum.NOT.getCode())){
                XxlJobLogger.log(">>>>>>>>已经存在文件不用生成orgId:{0},version:{1}",orgId,version);
                return;
            }
        }

        List<String> jsonList = new ArrayList<>(16);
        String zipFileName = new StringBuilder("BASIC_ISSUEINFO_RES_").append(orgId)
                .append("_").append(version).append(".zip").toString();
        String zipUrl = new StringBuilder(jsonZipDir).append(File.separator).append(zipFileName).toString();
        try{
            SendPayOrgMonitor sendPayOrgMonitor = new SendPayOrgMonitor();
            int cardInfoSize = CollectionUtils.isEmpty(cardInfos)?0:cardInfos.size();
            int obuInfoSize = CollectionUtils.isEmpty(obuInfos)?0:obuInfos.size();
            int listSize = 0;
            if(cardInfoSize > obuInfoSize){
                listSize = cardInfoSize;
            }else{
                listSize = obuInfoSize;
            }
            List<String> updateCardNoList = new ArrayList<>(cardInfoSize);
            List<String> updateObuIdList = new ArrayList<>(obuInfoSize);

            // Example: 2500 cards and 800 OBUs give listSize 2500 and offsets 0, 1000 and 2000, so
            // three JSON files: 1000 cards plus 800 OBUs, then 1000 cards, then 500 cards, with
            // the OBU count left unset in the last two.
            for(int i=0;i<listSize;i+=MAXJSONFILESIZE){
                ISSUEINFO_HEAD head = new ISSUEINFO_HEAD();
                if(cardInfoSize-i>0){
                    int limSubIndex = (i+MAXJSONFILESIZE)>cardInfoSize?cardInfoSize:(i+MAXJSONFILESIZE);
                    // subList is a view over cardInfos, so that list must not be structurally
                    // changed while the batches are built.
                    List<CardInfo> newCardList = cardInfos.subList(i,limSubIndex);
                    head.setCardCount(newCardList.size());
                    List<ISSUEINFO_CARD_RECORD> cardRecordList = new ArrayList<>(newCardList.size());
                    for (CardInfo cardInfo : newCardList) {
                        // Collects every card number written into any batch; this list goes to
                        // saveIssueInfoMonitor together with the monitor row.
                        updateCardNoList.add(cardInfo.getFaceCardNum());
                        ISSUEINFO_CARD_RECORD cardRecord = new ISSUEINFO_CARD_RECORD();
                        cardRecord.setAgencyCode(cardInfo.getAgencyCode());
                        cardRecord.setIdNum(cardInfo.getIdNum());
                        cardRecord.setIdType(cardInfo.getIdType());
                        cardRecord.setFaceCardNum(cardInfo.getFaceCardNum());
                        cardRecord.setCardType(cardInfo.getCardType());
                        cardRecord.setState(cardInfo.getState());
                        cardRecord.setTel(cardInfo.getTel());
                        cardRecord.setUserProperties(cardInfo.getUserProperties());
                        cardRecord.setVehicleClass(cardInfo.getVehicleClass());
                        cardRecord.setVehiclePlate(cardInfo.getVehiclePlate());
                        // Integer.valueOf throws NumberFormatException on a non-numeric or null
                        // plate color, which aborts the whole package through the catch below.
                        cardRecord.setVehiclePlateColor(Integer.valueOf(cardInfo.getVehiclePlateColor()));
                        // The sign channel is written only for the organization whose code equals
                        // the ZHONG_SHI gateway value; records for other organizations leave it
                        // unset.
                        if(orgId.equals(PayOrgEnum.ZHONG_SHI.getPayGatewayVaue())){
                            cardRecord.setSignChannel(cardInfo.getSignChannel());
                        }
                        cardRecordList.add(cardRecord);
                    }
                    head.setIssueCardRecords(cardRecordList);
                }
                if(obuInfoSize-i>0){
                    int limSubIndex = (i+MAXJSONFILESIZE)>obuInfoSize?obuInfoSize:(i+MAXJSONFILESIZE);
                    List<ObuInfo> newObuList = obuInfos.subList(i,limSubIndex);
                    head.setObuCount(newObuList.size());
                    List<ISSUEINFO_OBU_RECORD> obuRecordList = new ArrayList<>(newObuList.size());
                    for (ObuInfo obuInfo : newObuList) {
                        updateObuIdList.add(obuInfo.getSerialNumber());
                        ISSUEINFO_OBU_RECORD obuRecord = new ISSUEINFO_OBU_RECORD();
                        obuRecord.setAgencyCode(obuInfo.getAgencyCode());
                        obuRecord.setIdNum(obuInfo.getIdNum());
                        obuRecord.setIdType(obuInfo.getIdType());
                        obuRecord.setSerialNumber(obuInfo.getSerialNumber());
                        obuRecord.setObuType(obuInfo.getObuType());
                        obuRecord.setState(obuInfo.getState());
                        obuRecord.setTel(obuInfo.getTel());
                        obuRecord.setUserProperties(obuInfo.getUserProperties());
                        obuRecord.setVehicleClass(obuInfo.getVehicleClass());
                        obuRecord.setVehiclePlate(obuInfo.getVehiclePlate());
                        obuRecord.setVehiclePlateColor(Integer.valueOf(obuInfo.getVehiclePlateColor()));
                        if(orgId.equals(PayOrgEnum.ZHONG_SHI.getPayGatewayVaue())){
                            obuRecord.setSignChannel(obuInfo.getSignChannel());
                        }
                        obuRecordList.add(obuRecord);
                    }
                    head.setIssueObuRecords(obuRecordList);
                }
                // A fresh message id per batch keeps the JSON names within one zip distinct,
                // because they differ only in that part.
                String messageId = ruleService.generateMessageId(orgId);
                head.setOrgid(orgId);
                head.setMessageid(messageId);
                String jsonFileName = new StringBuilder(orgId).append("_").append(messageId).append("_").append(version).append(".json").toString();
                String jsonUrl = new StringBuilder(jsonZipDir).append(File.separator).append(jsonFileName).toString();
                File jsonFile = new File(jsonUrl);
                JsonUtils.writeValue(jsonFile,head);
                jsonList.add(jsonFileName);
                XxlJobLogger.log("生成json文件所在路径：{0}",jsonUrl);
            }

            File zipFile = new File(zipUrl);
            // Zipping happens once, after every batch is written, using file names relative to
            // jsonZipDir.
            ZipMultiFile.zipFiles(jsonList.toArray(new String[jsonList.size()]),zipFile,new StringBuilder(jsonZipDir).append(File.separator).toString());

            sendPayOrgMonitor.setInsertTime(new Date());
            sendPayOrgMonitor.setVersion(version);
            sendPayOrgMonitor.setPayOrgid(orgId);
            sendPayOrgMonitor.setSendFileName(zipFileName);
            sendPayOrgMonitor.setSendFilePath(zipUrl);
            sendPayOrgMonitor.setSendFileType(SendPayOrgMonitor.SendFileTypeEnum.AFTER_ISSUEINFO_DOWNLOAD.getCode());
            sendPayOrgMonitor.setSendStatus(SendStatusEnum.NOT_SEND.getCode());
            sendPayOrgMonitor.setIsEmptyFile(SendPayOrgMonitor.IsEmptyFileEnum.NOT.getCode());
            XxlJobLogger.log("生成zip文件所在路径：{0}",zipUrl);
            // The monitor row, marked non-empty and unsent, is saved last with the card numbers
            // and OBU serials, so the row is written only once the whole zip has been built.
            sendPayOrgMonitorService.saveIssueInfoMonitor(sendPayOrgMonitor,updateCardNoList,updateObuIdList);
        }catch (Exception e){
            log.error("生成zip文件发生异常,orgId：{},version:{},error:{}",orgId,version,e);
            XxlJobLogger.log("生成zip文件发生异常,orgId：{0},version:{1},error:{2}",orgId,version,e.getMessage());
            // On failure, the partial zip and every JSON file written so far are removed before
            // rethrowing; the finally block then repeats the JSON deletion.
            FileUtil.deleteFile(zipUrl);
            for (String jsonFileName :jsonList) {
                String jsonUrl = new StringBuilder(jsonZipDir).append(File.separator).append(jsonFileName).toString();
                FileUtil.deleteFile(jsonUrl);
            }
            throw e;
        }finally {
            for (String jsonFileName :jsonList) {
                String jsonUrl = new StringBuilder(jsonZipDir).append(File.separator).append(jsonFileName).toString();
                FileUtil.deleteFile(jsonUrl);
            }
        }
    }
    //版本时间是当前时间往前 2 个小时

    private Date getPreFirstVersionDate(Date date,Integer limitHour,String firstMm){
        // Shifts the date by limitHour using DateUtil.addDay with unit code 3; a negative value
        // moves the start back.
        date = DateUtil.addDay(date,limitHour, (short)3);
        // Formatting to the hour drops the minutes, and firstMm is then appended as the minute
        // part. For example, hour 08 with "00" gives a version ending in 0800.
        String dateStr = DateUtil.format(date,DateUtil.FORMAT_YYYYMMDDHH);
        Date startVersionDate = DateUtil.stringToDate(dateStr+firstMm,DateUtil.FORMAT_YYYYMMDDHHMM);
        return startVersionDate;
    }

    /**
     * The slot time at minute precision is used in file names, monitor rows and the
     * "orgId_version" keys; keys built from monitor.getVersion() in groupByMonitorData only match
     * when that value prints in this same format.
     */
    private String getVersionDate(Date date){
        return DateUtil.format(date,DateUtil.FORMAT_YYYYMMDDHHMM);
    }


    /**
     * 根据发行机构id进行分组
     * 注意：CardInfo对象的payOrgId属性不能为空，否则抛出异常
     * @param list 要分组的数据集合
     */
    private Map<String, List<CardInfo>> groupByCardData(List<CardInfo> list) {
        // groupingBy keeps each organization's rows in query order, so batch contents follow the
        // order returned by the service.
        return list.stream().collect(Collectors.groupingBy(cardInfo -> cardInfo.getPayOrgId()));
    }

    /**
     * 根据发行机构id进行分组
     * 注意：ObuInfo对象的payOrgId属性不能为空，否则抛出异常
     * @param list 要分组的数据集合
     */
    private Map<String, List<ObuInfo>> groupByObuData(List<ObuInfo> list) {
        return list.stream().collect(Collectors.groupingBy(obuInfo -> obuInfo.getPayOrgId()));
    }

    private Map<String, List<SendPayOrgMonitor>> groupByMonitorData(List<SendPayOrgMonitor> list) {
        // The key joins the org id and version with "_" to match the lookups in execute and
        // generateFile; a null version makes toString throw.
        return list.stream().collect(Collectors.groupingBy(monitor -> monitor.getPayOrgid()+"_"+monitor.getVersion().toString()));
    }



    /**
     * A standalone run of the batching arithmetic on synthetic lists, separate from the job, that
     * prints each card batch's start index and inclusive end index.
     */
    public static void main(String[] args) {
        List<CardInfo> cardInfos = new ArrayList<>();
        int cardInfoSize = 12300;
        for(int i=1;i<=cardInfoSize;i++){
            CardInfo cardInfo = new CardInfo();
            cardInfo.setIdNum(String.valueOf(i));
            cardInfos.add(cardInfo);
        }
        // Prints the last two of the 12300 cards, at indices 12298 and 12299.
        System.out.println(cardInfos.subList(12298,12300));

        int obuInfoSize = 12000;
        List<ObuInfo> obuInfos = new ArrayList<>();
        for(int i=0;i<obuInfoSize;i++){
            ObuInfo obuInfo = new ObuInfo();
            obuInfo.setIdNum(String.valueOf(i));
            obuInfos.add(obuInfo);
        }



        int listSize = 0;
        if(cardInfoSize > obuInfoSize){
            listSize = cardInfoSize;
        }else{
            listSize = obuInfoSize;
        }
        // With 12300 cards, the offsets run from 0 to 12000, giving thirteen batches, and the last
        // one prints 12000>>>12299; OBUs are built but not batched here.
        for(int i=0;i<listSize;i+=MAXJSONFILESIZE){
            if(cardInfoSize-i>0){
                int limSubIndex = (i+MAXJSONFILESIZE)>cardInfoSize?cardInfoSize:(i+MAXJSONFILESIZE);
                System.out.println(i + ">>>" + (limSubIndex-1));
                cardInfos.subList(i,limSubIndex-1);
            }
        }

    }

}
