/*
 * Builds two daily payable reports for a scheduled job. The first gives per-customer totals of
 * stored-value and other card trades for group customers. The second gives per-channel totals of
 * trades and refunds for the ETC operation center. execute picks the statistic dates (yesterday,
 * or every day from a given yyyyMMdd date up to today) and, for each date, runs the customer
 * report and then the channel report. Each report first checks that the day's version window holds
 * at least 12 versions and skips the date otherwise, then builds all rows in memory and hands them
 * to the service in one insert-or-update call keyed by the statistic date.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import cn.hutool.core.util.StrUtil;

import com.privevia.selfclse.persistense.beans.CardInfo;
import com.privevia.selfclse.persistense.beans.DeductionTransactionInfo;
import com.privevia.selfclse.persistense.beans.EtcCenterReprotInfo;
import com.privevia.selfclse.persistense.beans.GroupAccountsPayableInfo;
import com.privevia.selfclse.persistense.beans.GroupCustomerInfo;
import com.privevia.selfclse.persistense.beans.PayableReportVo;
import com.privevia.selfclse.persistense.beans.RefundOnlineResultInfo;
import com.privevia.selfclse.persistense.beans.RefundSyncInfo;
import com.privevia.selfclse.persistense.beans.SelfPayOrgInfo;
import com.privevia.selfclse.persistense.common.enums.CardTypeEnum;
import com.privevia.selfclse.persistense.common.enums.SendOrgTypeEnum;
import com.privevia.selfclse.persistense.service.CardInfoService;
import com.privevia.selfclse.persistense.service.DeductionTransactionInfoService;
import com.privevia.selfclse.persistense.service.GeneratePayableReportService;
import com.privevia.selfclse.persistense.service.RefundOnlineResultInfoService;
import com.privevia.selfclse.persistense.service.RefundSyncInfoService;
import com.privevia.selfclse.persistense.service.SelfPayOrgInfoService;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHander;
import com.xxl.job.core.log.XxlJobLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registers the handler with XXL-JOB under this name, which is the name the scheduler's job
 * configuration uses to find it.
 */
@JobHander(value = "generateGroupDedutionJobHandler")
@Component
public class GenerateGroupDedutionJobHandler extends IJobHandler {
    private static final Logger log = LoggerFactory.getLogger(GenerateGroupDedutionJobHandler.class);
    private static int SPEN_TIME_HOUR = 2;
    /**
     * Appended to a yyyyMMdd date to form the first version time, which getVersionListByDay then
     * moves back one day.
     */
    private static String FIRST_HHMM = "2155";
    /**
     * End bound of the version window on the statistic date itself; the loop compares with
     * before(), so a version exactly at this time is never included.
     */
    private static String LAST_HHMM = "2000";
    /**
     * Time of day that bounds the refund window at both ends, once on the previous day and once on
     * the statistic date.
     */
    private static String REFUND_HHMM = "2000";

    @Autowired
    private GeneratePayableReportService generatePayableReportService;
    @Autowired
    private SelfPayOrgInfoService selfPayOrgInfoService;
    @Autowired
    private DeductionTransactionInfoService deductionTransactionInfoService;
    @Autowired
    private RefundOnlineResultInfoService refundOnlineResultInfoService;
    @Autowired
    private RefundSyncInfoService refundSyncInfoService;
    @Autowired
    private CardInfoService cardInfoService;

    @Override
    public ReturnT<String> execute(String... params) throws Exception {

        XxlJobLogger.log(">>>>>>>>params:{0},now:{1}", params);
        List<String> dateVersionList = new ArrayList<>();
        // A start date later than now yields an empty list, so no report is built and the run
        // still returns SUCCESS.
        if(params!=null&&params.length>0){
            dateVersionList.addAll(getVersionListByDate(params[0]));
        }else{
            // 默认统计前一天
            dateVersionList.add(DateUtil.format(DateUtil.addDay(new Date(),-1, (short) 2),DateUtil.FORMAT_YYYYMMDD));
        }
        for(String dateVersion: dateVersionList)
        {
            XxlJobLogger.log(dateVersion+">>>>>>>>生成示例集团应付款报表定时任务start");
            // The customer list is queried again on every iteration rather than once per run.
            List<GroupCustomerInfo> groupCustomerInfoList = generatePayableReportService.queryGroupCostom();
            doGroupDedution(groupCustomerInfoList,dateVersion);
            XxlJobLogger.log(dateVersion+">>>>>>>>生成示例集团应付款报表定时任务end");

            XxlJobLogger.log(dateVersion+">>>>>>>>生成ETC运营中心应付款报表定时任务start");
            // Runs even when the customer report skipped this date, because each report checks
            // completeness with its own version-count query.
            doEtcGroupDedution(dateVersion);
            XxlJobLogger.log(dateVersion+">>>>>>>>生成ETC运营中心应付款报表定时任务end");
        }

        // Returned also when dates were skipped; an error in a report method is rethrown and fails
        // the run.
        return ReturnT.SUCCESS;
    }

    /**
     * 集团客户应付款抵消代缴结算表
     * @param groupCustomerInfoList 集团客户列表
     * @param dateVersion 统计日期(yyyyMMdd)
     */
    private void doGroupDedution(List<GroupCustomerInfo> groupCustomerInfoList,String dateVersion)
    {
        // Following the two-hour step given above getVersionListByDay, a date D yields versions at
        // 21:55 and 23:55 on the day before, then 01:55 through 19:55 on D. That is twelve in all,
        // which matches the threshold checked below.
        List<String> dayList = getVersionListByDay(dateVersion);
        Integer versionSum = generatePayableReportService.queryVersionSum(dayList);
        // An incomplete date is skipped without writing anything and without failing the job, so a
        // later run with a start-date param can build it again.
        if(versionSum < 12) {
            XxlJobLogger.log(">>>>>>>>>>>>>"+dateVersion+"数据不完整 ！只有"+versionSum+"个版本，不足12个");
            return;
        }
        // Payable rows for the whole window are loaded once and then scanned in full for every
        // customer, so work grows with customers times rows.
        List<PayableReportVo> payableReportVoList = generatePayableReportService.queryPayableData(dayList);
        List<GroupAccountsPayableInfo> groupAccountsPayableInfoList = new ArrayList<>();
        // The parsed statistic date is stored on each row and also passed as the key for the batch
        // write, while the creation time uses the wall clock.
        Date nowDate = DateUtil.stringToDate(dateVersion,DateUtil.FORMAT_YYYYMMDD);
        try {
            for (GroupCustomerInfo obj : groupCustomerInfoList) {
                // One row is produced per customer, including customers with no matching payable
                // rows, whose counts and amounts stay zero.
                GroupAccountsPayableInfo groupAccountsPayableInfo = new GroupAccountsPayableInfo();
                groupAccountsPayableInfo.setCreateTime(new Date());
                groupAccountsPayableInfo.setCustomerName(obj.getCustomerName());
                groupAccountsPayableInfo.setIdNum(obj.getIdNum());
                groupAccountsPayableInfo.setIdType(obj.getIdType());
                Integer depositCardCount = 0;
                Long depositCardMoney = 0L;
                Integer debitCardTradeCount = 0;
                Long debitCardTradeMoney = 0L;
                for (PayableReportVo payableObj : payableReportVoList) {
                    // A payable row belongs to a customer only when both id number and id type
                    // match. A row matching no listed customer is left out of this report, and a
                    // row matching two listed customers is counted for both.
                    if (obj.getIdNum().equals(payableObj.getIdNum())&& obj.getIdType()==payableObj.getIdType()) {
                        // Stored-value rows go to the deposit totals, and every other card type,
                        // including an unset one, goes to the debit totals. Example: rows of
                        // stored-value 300, other 500 and stored-value 200 give deposit count 2
                        // with 500, and debit count 1 with 500.
                        if (CardTypeEnum.STORED_VALUE_CARD.getValue().equals(payableObj.getCardType())) {//储值卡
                            depositCardCount += 1;
                            depositCardMoney += payableObj.getFee();
                        } else {
                            debitCardTradeCount += 1;
                            debitCardTradeMoney += payableObj.getFee();
                        }
                    }
                }
                groupAccountsPayableInfo.setDepositCardCount(depositCardCount);
                groupAccountsPayableInfo.setDepositCardMoney(depositCardMoney);
                groupAccountsPayableInfo.setDebitCardTradeCount(debitCardTradeCount);
                groupAccountsPayableInfo.setDebitCardTradeMoney(debitCardTradeMoney);
                groupAccountsPayableInfo.setStaticDate(nowDate);
                groupAccountsPayableInfoList.add(groupAccountsPayableInfo);
            }
            // All customers are written in one batch for the statistic date. An exception anywhere
            // above is logged and rethrown, so the run stops with FAIL.
            generatePayableReportService.insertOrUpdateDedutionReport(groupAccountsPayableInfoList,nowDate);
        }catch(Exception e){
            e.printStackTrace();
            XxlJobLogger.log("生成示例集团应付款报表数据发生异常,error:{0}",e.getMessage());
            // Rethrowing also keeps the ETC report for this date, and every later date in the
            // list, from running.
            throw e;
        }
    }

    /**
     * ETC运营中心应付款抵消代缴报表
     */
    private void doEtcGroupDedution(String dateVersion) {

        // Uses the same version window as the customer report but checks it against the ETC
        // version count, so the two reports can be skipped independently.
        List<String> dayList = getVersionListByDay(dateVersion);
        Integer versionSum = generatePayableReportService.queryETCVersionSum(dayList);
        if(versionSum < 12) {
            XxlJobLogger.log(">>>>>>>>>>>>>"+dateVersion+"数据不完整 ！只有"+versionSum+"个版本，不足12个");
            return;
        }
        List<CardInfo> longYunCardList = cardInfoService.queryLongYunCardList();
        // Group cards are keyed by face card number and used only for membership. Below, a
        // transaction counts as non-group when the last 16 characters of its cardId are not a
        // key. Blank cardIds are dropped, and a cardId shorter than 16 characters throws before
        // the try block, so the exception leaves execute.
        Map<String,List<CardInfo>> longYunCardMap = longYunCardList.stream().collect(Collectors.groupingBy(CardInfo::getFaceCardNum));
        //获取当前发生的交易
        List<DeductionTransactionInfo> transactionVersionLists = deductionTransactionInfoService.findByDateVersionList(dayList);
        // 卡号后16位不在集团客户卡列表中的所有交易
        List<DeductionTransactionInfo> NotlongYunTransactionLists = transactionVersionLists.stream().filter(item -> StrUtil.isNotBlank(item.getCardId()) && (
                !longYunCardMap.containsKey(item.getCardId().substring(item.getCardId().length() - 16)))).collect(Collectors.toList());
        // 集团客户的应付款数据
        List<PayableReportVo> longYunReportVoList = generatePayableReportService.queryPayableData(dayList);
        //获取相应得支付机构
        List<SelfPayOrgInfo> selfPayOrgInfoList = selfPayOrgInfoService.getAllList();
        // Each SendOrgTypeEnum constant is appended after the database channels, so every constant
        // gets a report row of its own; a code present in both sources yields two rows.
        for (SendOrgTypeEnum orgTypeEnum : SendOrgTypeEnum.values()) {
            SelfPayOrgInfo selfPayOrgInfo = new SelfPayOrgInfo();
            selfPayOrgInfo.setCode(orgTypeEnum.getValue());
            selfPayOrgInfo.setName(orgTypeEnum.getDesc());
            selfPayOrgInfoList.add(selfPayOrgInfo);
        }
        List<EtcCenterReprotInfo> insertData = new ArrayList<>();
        //入库日期
        Date nowDate = DateUtil.stringToDate(dateVersion, DateUtil.FORMAT_YYYYMMDD);
        //获取上结算的退款交易开始结束时间
        Date start = getRefundStaticStartTime(dateVersion);
        // With REFUND_HHMM at 2000 the refund window runs from 20:00 on the previous day to 20:00
        // on the statistic date. Trade versions start at 21:55 on the previous day, so refunds and
        // trades use different cut-offs.
        Date end = getRefundStaticEndTime(dateVersion);
        // 集团客户退款
        List<RefundOnlineResultInfo> longYunRefundResultInfos = refundOnlineResultInfoService.findlongYunListByInsertTime(start,end);
        // 非集团客户退款
        List<RefundOnlineResultInfo> notLongYunRefundResultInfos = refundOnlineResultInfoService.findNotlongYunListByInsertTime(start,end);
        // 集团客户补推退款
        List<RefundSyncInfo> longYunRefundSyncInfos = refundSyncInfoService.findlongYunListByRecvtime(start,end);
        // 非集团客户补推退款
        List<RefundSyncInfo> notLongYunRefundSyncInfos = refundSyncInfoService.findNotlongYunListByRecvtime(start,end);



        // All channel rows are built before the single write, so an exception in any channel
        // leaves nothing written for this date.
        try{
            // Each channel row starts from zero totals; the switch picks which trades and refunds
            // count for it by channel code and card type.
            for(SelfPayOrgInfo obj : selfPayOrgInfoList) {
                EtcCenterReprotInfo etcCenterReprotInfo = new EtcCenterReprotInfo();
                etcCenterReprotInfo.setPayName(obj.getName());
                etcCenterReprotInfo.setPayCode(obj.getCode());
                // 各渠道交易总额
                Long allFee = 0L;
                // 各渠道交易总笔数
                Integer allCountNum = 0;
                // 各渠道退款总笔数
                Integer refundTradeCount = 0;
                // 各渠道退款总金额
                Long refundTradeMoney = 0L;
                // Switching on a String needs a non-null code; a null code from either source
                // throws NullPointerException, which the catch logs and rethrows.
                switch (obj.getCode()) {
                    // Code 00 is the group channel: every group payable row and every group refund
                    // counts, with no channel or card-type filter.
                    case "00" :
                        // 集团客户交易
                        for (PayableReportVo longYunVo : longYunReportVoList) {
                            // A null fee adds nothing to the amount but still adds one to the
                            // count.
                            Long fee = longYunVo.getFee() != null ? longYunVo.getFee().intValue() : 0L;
                            allFee += fee;
                            allCountNum += 1;
                        }
                        // 集团客户退款
                        for (RefundOnlineResultInfo resultInfo : longYunRefundResultInfos) {
                            Long fee = resultInfo.getFee() != null ? resultInfo.getFee().intValue() : 0L;
                            refundTradeMoney += fee;
                            refundTradeCount += 1;
                        }
                        // 集团客户补推退款
                        for (RefundSyncInfo syncInfo : longYunRefundSyncInfos) {
                            Long fee = syncInfo.getFee() != null ? syncInfo.getFee().intValue() : 0L;
                            refundTradeMoney += fee;
                            refundTradeCount += 1;
                        }
                        break;
                    // Code 01 collects non-group stored-value records carrying either the
                    // LONGYUN_ORG or the NOT_LONGYUN_ORG channel value, rather than records
                    // carrying code 01 itself.
                    case "01" :
                        // LONGYUN_ORG、NOT_LONGYUN_ORG 渠道储值卡交易
                        for (DeductionTransactionInfo info : NotlongYunTransactionLists) {
                            // A record counts only when its channel matches and the card type read
                            // from its card number is stored-value.
                            if ((SendOrgTypeEnum.LONGYUN_ORG.getValue().equals(info.getPayOrgId()) ||
                                    SendOrgTypeEnum.NOT_LONGYUN_ORG.getValue().equals(info.getPayOrgId())) &&
                                    getCardTypeByCardNo(info.getCardId()).equals(CardTypeEnum.STORED_VALUE_CARD.getValue())) {
                                Long fee = info.getFee() != null ? info.getFee().longValue() : 0L;
                                allFee += fee;
                                allCountNum += 1;
                            }
                        }
                        // LONGYUN_ORG、NOT_LONGYUN_ORG 渠道储值卡退款
                        for (RefundOnlineResultInfo resultInfo : notLongYunRefundResultInfos) {
                            if ((SendOrgTypeEnum.LONGYUN_ORG.getValue().equals(resultInfo.getPayOrgid()) ||
                                    SendOrgTypeEnum.NOT_LONGYUN_ORG.getValue().equals(resultInfo.getPayOrgid())) &&
                                    getCardTypeByCardNo(resultInfo.getCardId()).equals(CardTypeEnum.STORED_VALUE_CARD.getValue())) {
                                Long fee = resultInfo.getFee() != null ? resultInfo.getFee().intValue() : 0L;
                                refundTradeMoney += fee;
                                refundTradeCount += 1;
                            }
                        }
                        // LONGYUN_ORG、NOT_LONGYUN_ORG 渠道储值卡补推退款
                        for (RefundSyncInfo syncInfo : notLongYunRefundSyncInfos) {
                            if ((SendOrgTypeEnum.LONGYUN_ORG.getValue().equals(syncInfo.getPayOrgId()) ||
                                    SendOrgTypeEnum.NOT_LONGYUN_ORG.getValue().equals(syncInfo.getPayOrgId())) &&
                                    getCardTypeByCardNo(syncInfo.getCardid()).equals(CardTypeEnum.STORED_VALUE_CARD.getValue())) {
                                Long fee = syncInfo.getFee() != null ? syncInfo.getFee().intValue() : 0L;
                                refundTradeMoney += fee;
                                refundTradeCount += 1;
                            }
                        }
                        break;
                    // Code 06 keeps its own channel's stored-value records from all three sources:
                    // trades, online refunds and sync refunds.
                    case "06" :
                        // 本渠道储值卡交易
                        for (DeductionTransactionInfo info : NotlongYunTransactionLists) {
                            if (obj.getCode().equals(info.getPayOrgId()) && getCardTypeByCardNo(info.getCardId())
                                    .equals(CardTypeEnum.STORED_VALUE_CARD.getValue())) {
                                Long fee = info.getFee() !=null ? info.getFee().longValue() : 0L;
                                allFee += fee;
                                allCountNum += 1;
                            }
                        }
                        // 本渠道储值卡退款
                        for (RefundOnlineResultInfo resultInfo : notLongYunRefundResultInfos) {
                            if (obj.getCode().equals(resultInfo.getPayOrgid()) && getCardTypeByCardNo(resultInfo.getCardId())
                                    .equals(CardTypeEnum.STORED_VALUE_CARD.getValue())) {
                                Long fee = resultInfo.getFee() !=null ? resultInfo.getFee().intValue() : 0L;
                                refundTradeMoney += fee;
                                refundTradeCount += 1;
                            }
                        }
                        // 本渠道储值卡补推退款
                        for (RefundSyncInfo syncInfo : notLongYunRefundSyncInfos) {
                            if (obj.getCode().equals(syncInfo.getPayOrgId()) && getCardTypeByCardNo(syncInfo.getCardid())
                                    .equals(CardTypeEnum.STORED_VALUE_CARD.getValue())) {
                                Long fee = syncInfo.getFee() !=null ? syncInfo.getFee().intValue() : 0L;
                                refundTradeMoney += fee;
                                refundTradeCount += 1;
                            }
                        }
                        break;
                    // For 40, as for 49 and 55 below, only trades and sync refunds are scanned.
                    // Online refund results are not, so refund totals come from sync records
                    // alone.
                    case "40" :
                        // 本渠道储值卡交易
                        for (DeductionTransactionInfo info : NotlongYunTransactionLists) {
                            if (obj.getCode().equals(info.getPayOrgId()) && getCardTypeByCardNo(info.getCardId())
                                    .equals(CardTypeEnum.STORED_VALUE_CARD.getValue())) {
                                Long fee = info.getFee() !=null ? info.getFee().longValue() : 0L;
                                allFee += fee;
                                allCountNum += 1;
                            }
                        }
                        // 本渠道储值卡补推退款
                        for (RefundSyncInfo syncInfo : notLongYunRefundSyncInfos) {
                            if (obj.getCode().equals(syncInfo.getPayOrgId()) && getCardTypeByCardNo(syncInfo.getCardid())
                                    .equals(CardTypeEnum.STORED_VALUE_CARD.getValue())) {
                                Long fee = syncInfo.getFee() !=null ? syncInfo.getFee().intValue() : 0L;
                                refundTradeMoney += fee;
                                refundTradeCount += 1;
                            }
                        }
                        break;
                    // Same rule as 40: own-channel stored-value trades and sync refunds only.
                    case "49" :
                        // 本渠道储值卡交易
                        for (DeductionTransactionInfo info : NotlongYunTransactionLists) {
                            if (obj.getCode().equals(info.getPayOrgId()) && getCardTypeByCardNo(info.getCardId())
                                    .equals(CardTypeEnum.STORED_VALUE_CARD.getValue())) {
                                Long fee = info.getFee() !=null ? info.getFee().longValue() : 0L;
                                allFee += fee;
                                allCountNum += 1;
                            }
                        }
                        // 本渠道储值卡补推退款
                        for (RefundSyncInfo syncInfo : notLongYunRefundSyncInfos) {
                            if (obj.getCode().equals(syncInfo.getPayOrgId()) && getCardTypeByCardNo(syncInfo.getCardid())
                                    .equals(CardTypeEnum.STORED_VALUE_CARD.getValue())) {
                                Long fee = syncInfo.getFee() !=null ? syncInfo.getFee().intValue() : 0L;
                                refundTradeMoney += fee;
                                refundTradeCount += 1;
                            }
                        }
                        break;
                    // Same rule as 40 and 49.
                    case "55" :
                        // 本渠道储值卡交易
                        for (DeductionTransactionInfo info : NotlongYunTransactionLists) {
                            if (obj.getCode().equals(info.getPayOrgId()) && getCardTypeByCardNo(info.getCardId())
                                    .equals(CardTypeEnum.STORED_VALUE_CARD.getValue())) {
                                Long fee = info.getFee() !=null ? info.getFee().longValue() : 0L;
                                allFee += fee;
                                allCountNum += 1;
                            }
                        }
                        // 本渠道储值卡补推退款
                        for (RefundSyncInfo syncInfo : notLongYunRefundSyncInfos) {
                            if (obj.getCode().equals(syncInfo.getPayOrgId()) && getCardTypeByCardNo(syncInfo.getCardid())
                                    .equals(CardTypeEnum.STORED_VALUE_CARD.getValue())) {
                                Long fee = syncInfo.getFee() !=null ? syncInfo.getFee().intValue() : 0L;
                                refundTradeMoney += fee;
                                refundTradeCount += 1;
                            }
                        }
                        break;
                    // Any code not listed above, including any appended enum code not listed,
                    // counts its own accounting-card records from all three sources instead of
                    // stored-value ones.
                    default:
                        // 其他渠道记账卡交易
                        for (DeductionTransactionInfo info : NotlongYunTransactionLists) {
                            if (obj.getCode().equals(info.getPayOrgId()) && getCardTypeByCardNo(info.getCardId())
                                    .equals(CardTypeEnum.ACCOUNTINT_CARD.getValue())) {
                                Long fee = info.getFee() !=null ? info.getFee().longValue() : 0L;
                                allFee += fee;
                                allCountNum += 1;
                            }
                        }
                        // 其他渠道记账卡退款
                        for (RefundOnlineResultInfo resultInfo : notLongYunRefundResultInfos) {
                            if (obj.getCode().equals(resultInfo.getPayOrgid()) && getCardTypeByCardNo(resultInfo.getCardId())
                                    .equals(CardTypeEnum.ACCOUNTINT_CARD.getValue())) {
                                Long fee = resultInfo.getFee() !=null ? resultInfo.getFee().intValue() : 0L;
                                refundTradeMoney += fee;
                                refundTradeCount += 1;
                            }
                        }
                        // 其他渠道记账卡补推退款
                        for (RefundSyncInfo syncInfo : notLongYunRefundSyncInfos) {
                            if (obj.getCode().equals(syncInfo.getPayOrgId()) && getCardTypeByCardNo(syncInfo.getCardid())
                                    .equals(CardTypeEnum.ACCOUNTINT_CARD.getValue())) {
                                Long fee = syncInfo.getFee() !=null ? syncInfo.getFee().intValue() : 0L;
                                refundTradeMoney += fee;
                                refundTradeCount += 1;
                            }
                        }
                        break;
                }
                etcCenterReprotInfo.setEtcTradeMoney(allFee);
                etcCenterReprotInfo.setEtcTradeCount(allCountNum);
                etcCenterReprotInfo.setRefundTradeCount(refundTradeCount);
                etcCenterReprotInfo.setRefundTradeMoney(refundTradeMoney);
                // Net payable is trades minus refunds and can go negative; e.g. 50000 in trades
                // and 62000 in refunds give -12000.
                etcCenterReprotInfo.setPaySumMoney(allFee - refundTradeMoney);
                // The creation time is the statistic date here, not the wall clock as in the
                // customer report.
                etcCenterReprotInfo.setCreateTime(nowDate);
                etcCenterReprotInfo.setStaticDate(nowDate);
                insertData.add(etcCenterReprotInfo);
            }
            // One batch write per date, keyed by the statistic date, made only after every channel
            // is summed.
            generatePayableReportService.insertOrUpdateEtcCenterReport(insertData,nowDate);
        }catch(Exception e){
            e.printStackTrace();
            XxlJobLogger.log("运营中心应付款报表发生异常,error:{0}",e.getMessage());
            throw e;
        }
    }

    /**
     * 获取当天每15分钟一个的日期版本
     */
    private static List<String> getVersionList(){
        // Following the 15-minute step stated above, a full day between the two bounds yields 96
        // yyyyMMddHHmm versions.
        Date nowDate = new Date();
        Date startDate = DateUtil.getDateStartTime(nowDate);
        Date endDate = DateUtil.getNextDateStartTime(nowDate);

        List<String> versionList = new ArrayList<>();
        // before() excludes the end, so the next day's first slot is never included.
        while (startDate.before(endDate)) {
            String dateStr = DateUtil.format(startDate, DateUtil.FORMAT_YYYYMMDDHHMM);
            versionList.add(dateStr);
            startDate = DateUtil.addDay(startDate, 15, (short) 4);
        }
        return versionList;
    }

    /**
     * 获取结算的日期，从某个日期开始到现在
     */
    private static List<String> getVersionListByDate(String dateVersion){
        // Dates advance one day at a time from the given yyyyMMdd date while still earlier than
        // now. For example, a start two days back yields three dates: two days ago, yesterday and
        // today.
        Date nowDate = new Date();
        Date startDate = DateUtil.stringToDate(dateVersion,DateUtil.FORMAT_YYYYMMDD);

        List<String> versionList = new ArrayList<>();
        // Today is included once it has begun, even though its version window may not be complete
        // yet; the 12-version check in each report then skips it.
        while (startDate.before(nowDate)) {
            String dateStr = DateUtil.format(startDate, DateUtil.FORMAT_YYYYMMDD);
            versionList.add(dateStr);
            startDate = DateUtil.addDay(startDate, 1, (short) 2);
        }
        return versionList;
    }

    /**
     * Reads the two-character card type from a position that depends on the number's length: index
     * 4 and 5 for 16 characters, index 8 and 9 for 20. Blank input and every other length return
     * an empty string rather than null, so callers can call equals on the result directly.
     */
    private static String getCardTypeByCardNo(String faceCardNum) {
        if (StringUtils.isNotBlank(faceCardNum)) {
            if (faceCardNum.length() == 16) {
                return faceCardNum.substring(4, 6);
            } else if (faceCardNum.length() == 20) {
                return faceCardNum.substring(8, 10);
            }
        }

        return "";
    }


    /**
     *  取得每一天的结算版本：从前一天 FIRST_HHMM 起每2小时一个，到当天 LAST_HHMM 为止
     */
    private static List<String> getVersionListByDay(String dateVersion){
        // The first version is FIRST_HHMM on the given date moved back one day, so the window
        // begins on the evening before the statistic date.
        Date startDate = DateUtil.stringToDate(dateVersion+FIRST_HHMM,DateUtil.FORMAT_YYYYMMDDHHMM);
        startDate = DateUtil.addDay(startDate,-1,(short) 2);
        Date endDate = DateUtil.stringToDate(dateVersion+LAST_HHMM,DateUtil.FORMAT_YYYYMMDDHHMM);

        List<String> versionList = new ArrayList<>();
        // The end is exclusive, so the last version is the last two-hour step that falls before
        // LAST_HHMM on the statistic date.
        while (startDate.before(endDate)) {
            String dateStr = DateUtil.format(startDate, DateUtil.FORMAT_YYYYMMDDHHMM);
            versionList.add(dateStr);
            startDate = DateUtil.addDay(startDate, 2, (short) 3);
        }
        return versionList;
    }

    /**
     * 退款统计开始时间：前一天的 REFUND_HHMM
     */
    public static Date getRefundStaticStartTime(String dateVersion) {
        Date startDate = DateUtil.stringToDate(dateVersion+REFUND_HHMM,DateUtil.FORMAT_YYYYMMDDHHMM);
        // Moving back exactly one day makes this value equal to the end time computed for the
        // previous statistic date, so the refund windows of consecutive dates meet at the same
        // bound.
        startDate = DateUtil.addDay(startDate,-1,(short) 2);
        return startDate;
    }

    /**
     * 退款统计结束时间：当天的 REFUND_HHMM
     */
    public static Date getRefundStaticEndTime(String dateVersion) {
        Date startDate = DateUtil.stringToDate(dateVersion + REFUND_HHMM,DateUtil.FORMAT_YYYYMMDDHHMM);
        // Adding zero days leaves the parsed time unchanged, so the end is REFUND_HHMM on the
        // given date itself.
        startDate = DateUtil.addDay(startDate,0, (short) 2);
        return startDate;
    }


    /**
     * Manual check run outside the scheduler. It prints the card type read from a 20-character
     * sample number, then the refund end time for every day from a fixed start date up to today.
     */
    public static void main(String[] args){
        System.out.println(getCardTypeByCardNo("43011611232012345202"));
        List<String> dayList = getVersionListByDate("20200301");
        for (String day : dayList) {
            System.out.println(getRefundStaticEndTime(day));
        }
    }

}
