/*
 * Scheduled XXL-Job handler that, for each day from a start date up to the current time, builds
 * big-customer passage detail rows and then that day's transaction statistics report. execute
 * picks the start date either from the job parameter or from the latest stored detail row, and
 * expands it into yyyyMMdd day strings. For each day, doBigCustomerDetail keeps the passage
 * records whose card id matches a big-customer card and copies vehicle and owner data onto new
 * rows. doBigCustomerTransaction then stores that day's transaction statistics.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import cn.hutool.core.util.StrUtil;

import com.privevia.selfclse.persistense.beans.BigCustomerDetailInfo;
import com.privevia.selfclse.persistense.beans.BigCustomerTransaction;
import com.privevia.selfclse.persistense.beans.CardInfo;
import com.privevia.selfclse.persistense.common.enums.CustomTypeEnum;
import com.privevia.selfclse.persistense.service.BigCustomerInfoService;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHander;
import com.xxl.job.core.log.XxlJobLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 大客户通行流水明细生成定时任务
 */
@JobHander(value = "generateBigCustomerInfoJobHandler")
@Component
public class GenerateBigCustomerInfoJobHandler extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(GenerateBigCustomerInfoJobHandler.class);

    /**
     * Appended to a yyyyMMdd day string to give the yyyyMMddHHmm lower bound of a day's version
     * window, for example dateVersion + "2155"; getVersionListByDay then moves it with
     * DateUtil.addDay before use.
     */
    private static String FIRST_HHMM = "2155";

    /**
     * Appended to the same day string to give the exclusive upper bound of the version window;
     * versions at or after dateVersion + "2000" are not generated.
     */
    private static String LAST_HHMM = "2000";

    /**
     * 新增客户的卡段标识
     */
    private static final String INCREMENT_CUSTOM_CARD_SEGMENT = "51";


    @Autowired
    private BigCustomerInfoService bigCustomerInfoService;


    @Override
    public ReturnT<String> execute(String... params) throws Exception {

        XxlJobLogger.log(">>>>>>>>params:{0},now:{1}", params);

        List<String> dateVersionList = new ArrayList<>();

        // A parameter, when given, must be a yyyyMMdd start date. Without one, the run restarts
        // from the static date of the latest stored detail row, so that day is rebuilt again along
        // with every later day.
        if (params != null && params.length > 0) {
            dateVersionList.addAll(getVersionListByDate(params[0]));
        }else {
            BigCustomerDetailInfo maxBigCustomerDetailInfo = bigCustomerInfoService.queryMaxBigCustomerDetailInfo();
            // With no parameter and no stored detail row there is no start point, so the run ends
            // with SUCCESS without writing anything.
            if (maxBigCustomerDetailInfo == null){
                XxlJobLogger.log(">>>>>>>>首次生成请输入起始版本号生成数据");
                return ReturnT.SUCCESS;
            }
            //获取最大版本号
            dateVersionList.addAll(getVersionListByDate(DateUtil.format(maxBigCustomerDetailInfo.getStaticDate(),DateUtil.FORMAT_YYYYMMDD)));
        }

        // Each day builds its detail rows before its transaction report. A failed step logs and
        // rethrows its exception, so the run stops at that day with FAIL.
        for (String dateVersion : dateVersionList) {


            XxlJobLogger.log(dateVersion + ">>>>>>>>生成大客户通行流水明细定时任务start");
            //1、生成大客户通行流水明细数据
            doBigCustomerDetail(dateVersion);
            XxlJobLogger.log(dateVersion + ">>>>>>>>生成大客户通行流水明细定时任务end");


            XxlJobLogger.log(dateVersion + ">>>>>>>>生成大客户交易统计报表定时任务start");
            //2、生成大客户交易统计报表数据
            doBigCustomerTransaction(dateVersion);
            XxlJobLogger.log(dateVersion + ">>>>>>>>生成大客户交易统计报表定时任务end");
        }

        return ReturnT.SUCCESS;
    }


    private void doBigCustomerDetail(String dateVersion) {
        //1、查询通行流水，以流水卡号去匹配大客户卡号段
        //获取当日的数据
        List<String> dayList = getVersionListByDay(dateVersion);

        try {
            // Loads the passage records for every version string in the day's window; the card
            // list below serves only as a lookup table of face card numbers.
            List<BigCustomerDetailInfo> bigCustomerVersionLists = bigCustomerInfoService.findByDateVersionList(dayList);

            List<CardInfo> bigCustomerCardList = bigCustomerInfoService.querybigCustomerCardList();

            //分组
            Map<String, List<CardInfo>> bigCustomerCardMap = bigCustomerCardList.stream().collect(Collectors.groupingBy(CardInfo::getFaceCardNum));

            List<BigCustomerDetailInfo> bigCustomerDetailInfoLists = bigCustomerVersionLists.stream().filter(item -> {
                String cardId = item.getCardId();
                // Ids of 16 characters or more are cut to their last 16; for a 20-character id,
                // characters 5 to 20 remain. Shorter ids are compared whole, so a record is kept
                // only when that value is exactly a face card number.
                if (cardId.length() >= 16) {
                    cardId = cardId.substring(cardId.length() - 16);
                }
                if (StrUtil.isNotBlank(cardId) && bigCustomerCardMap.containsKey(cardId)) {
                    return true;
                }
                return false;
            }).map(item -> {
                BigCustomerDetailInfo result = new BigCustomerDetailInfo();
                result.setListNo(item.getListNo());
                result.setCardId(item.getCardId());
                result.setObuId(item.getObuId());
                result.setServiceType(item.getServiceType());
                result.setTransTime(item.getTransTime());
                result.setEnstationName(item.getEnstationName());
                result.setExstationName(item.getExstationName());
                result.setEntime(item.getEntime());
                result.setExtime(item.getExtime());
                result.setFee(item.getFee());
                result.setDiscountFee(item.getDiscountFee());
                result.setPayOrgId(item.getPayOrgId());


                // The customer type depends only on whether the record's payOrgId equals "51"; any
                // other value, including null, counts as an existing customer.
                if (INCREMENT_CUSTOM_CARD_SEGMENT.equals(item.getPayOrgId())) {
                    result.setCustomType(CustomTypeEnum.INCREMENT_CUSTOM.getCode());
                } else {
                    result.setCustomType(CustomTypeEnum.EXIST_CUSTOM.getCode());
                }

                String cardId = item.getCardId();
                if (cardId.length() >= 16) {
                    cardId = cardId.substring(cardId.length() - 16);
                }

                //设置车辆信息
                String finalCardId = cardId;
                // Vehicle and owner fields come from the first card in list order whose face card
                // number is a prefix of the trimmed id. If none matches, those fields stay unset.
                Optional<CardInfo> matchingCard = bigCustomerCardList.stream().filter(card -> finalCardId.startsWith(card.getFaceCardNum())).findFirst();
                matchingCard.ifPresent(cardInfo -> {
                    result.setVehiclePlateColor(cardInfo.getVehiclePlateColor());
                    result.setVehiclePlate(cardInfo.getVehiclePlate());
                    result.setIdType(cardInfo.getIdType());
                    result.setIdNum(cardInfo.getIdNum());
                    result.setCustomerName(cardInfo.getCustomerName());
                });

                return result;
            }).collect(Collectors.toList());

            // Only writes when at least one record matched. The parsed day is passed as the
            // statistic date of the written rows.
            if (bigCustomerDetailInfoLists != null && bigCustomerDetailInfoLists.size() > 0) {

                Date nowDate = DateUtil.stringToDate(dateVersion, DateUtil.FORMAT_YYYYMMDD);
                bigCustomerInfoService.insertOrUpdateBigCustomerDetailReport(bigCustomerDetailInfoLists, nowDate);
            } else {
                XxlJobLogger.log(dateVersion + "没有大客户通行流水明细>>>>>>>>>>>>>>>>>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            XxlJobLogger.log("大客户通行流水明细报表发生异常,error:{0}", e.getMessage());
            throw e;
        }
    }

    private void doBigCustomerTransaction(String dateVersion) {
        Date nowDate = DateUtil.stringToDate(dateVersion, DateUtil.FORMAT_YYYYMMDD);
        try {
            // Reads that day's transaction statistics and writes them back as the day's report.
            // This runs after the detail step for the same day.
            List<BigCustomerTransaction> bigCustomerTransactions = bigCustomerInfoService.queryBigCustomerByDate(nowDate);
            if (bigCustomerTransactions != null && bigCustomerTransactions.size() > 0) {
                bigCustomerInfoService.insertOrUpdateBigCustomerTransactionReport(nowDate, bigCustomerTransactions);
            } else {
                XxlJobLogger.log(dateVersion + "没有大客户交易统计数据>>>>>>>>>>>>>>>>>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            XxlJobLogger.log("生成大客户交易统计报表数据发生异常, error: {0}", e.getMessage());
            throw e;
        }
    }

    /**
     * Linear scan that returns the first transaction whose customer name, id number, id type and
     * static date all equal the arguments, or null when none does.
     */
    private BigCustomerTransaction findExistingTransaction(List<BigCustomerTransaction> transactionList,
                                                           String customerName, String idNum, String idType, Date staticDate) {
        for (BigCustomerTransaction transaction : transactionList) {
            if (transaction.getCustomerName().equals(customerName) &&
                    transaction.getIdNum().equals(idNum) &&
                    transaction.getIdType().equals(idType) &&
                    transaction.getStaticDate().equals(staticDate)) {
                return transaction;
            }
        }
        return null;
    }

    private static List<String> getVersionListByDate(String dateVersion) {
        Date nowDate = new Date();
        //获取需要更新的时间
        Date startDate = DateUtil.stringToDate(dateVersion, DateUtil.FORMAT_YYYYMMDD);
        List<String> versionList = new ArrayList<>();
        // Collects each day string from the start date while it is before the current time. A
        // start at today's midnight still yields today, because that midnight is earlier than now.
        // A start after now yields an empty list, so execute processes nothing.
        while (startDate.before(nowDate)) {
            String dateStr = DateUtil.format(startDate, DateUtil.FORMAT_YYYYMMDD);
            versionList.add(dateStr);
            startDate = DateUtil.addDay(startDate, 1, (short) 2);
        }

        return versionList;
    }

    private static List<String> getVersionListByDay(String dateVersion) {
        // The window starts from the day string plus FIRST_HHMM, shifted by DateUtil.addDay with
        // an amount of -1. It ends before the same day string plus LAST_HHMM.
        Date startDate = DateUtil.stringToDate(dateVersion + FIRST_HHMM, DateUtil.FORMAT_YYYYMMDDHHMM);

        startDate = DateUtil.addDay(startDate, -1, (short) 2);
        Date endDate = DateUtil.stringToDate(dateVersion + LAST_HHMM, DateUtil.FORMAT_YYYYMMDDHHMM);
        List<String> versionList = new ArrayList<>();
        // Each step formats the current point as a yyyyMMddHHmm version and advances it with
        // DateUtil.addDay(startDate, 2, 3). The end bound is exclusive, so a point equal to the
        // end bound is not added.
        while (startDate.before(endDate)) {
            String startStr = DateUtil.format(startDate, DateUtil.FORMAT_YYYYMMDDHHMM);
            versionList.add(startStr);
            startDate = DateUtil.addDay(startDate, 2, (short) 3);
        }
        return versionList;
    }

}
