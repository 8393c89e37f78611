/*
 * Builds the customer ETC sale report for each day from a start version up to now. The start
 * version is the job parameter or, failing that, the latest stored report date. For each day it
 * lists the minute-level versions from 21:55 of the day before up to 20:00 of that day, queries
 * the matching sale data and hands it, with the day's date, to the report service. A failure on
 * one day is logged and the remaining days still run.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.persistense.beans.CustomerEtcSaleInfo;
import com.privevia.selfclse.persistense.service.GeneratePayableReportService;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHander;
import com.xxl.job.core.log.XxlJobLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 生成大客户ETC销售明细表（省内外） 定时任务
 */
@JobHander("generateCustomerEtcSaleJobHandler")
@Component
public class GenerateCustomerEtcSaleJobHandler extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(GenerateCustomerEtcSaleJobHandler.class);

    /**
     * Appended to a yyyyMMdd version to form yyyyMMddHHmm bounds: FIRST_HHMM, shifted back one
     * day, is the start, and LAST_HHMM is the exclusive end.
     */
    private static String FIRST_HHMM = "2155";
    private static String LAST_HHMM = "2000";

    @Autowired
    private GeneratePayableReportService generatePayableReportService;


    @Override
    public ReturnT<String> execute(String... params) throws Exception {
        XxlJobLogger.log(">>>>>>>>params:{0},now:{1}", params);

        List<String> dateVersionList = new ArrayList<>();
        // A supplied parameter must be a yyyyMMdd version; only the first element is read.
        if (params != null && params.length > 0) {
            //从指定版本号起逐天生成数据至今
            dateVersionList.addAll(getVersionListByDate(params[0]));
        } else {
            CustomerEtcSaleInfo maxCustomerEtcSaleInfo = generatePayableReportService.queryMaxCustomerEtcSaleInfo();
            if (maxCustomerEtcSaleInfo == null) {
                XxlJobLogger.log(">>>>>>>>首次生成请输入起始版本号生成数据");
                return ReturnT.SUCCESS;
            }
            // The latest stored date is itself included again, so that day is reprocessed along
            // with every later day up to now.
            dateVersionList.addAll(getVersionListByDate(DateUtil.format(maxCustomerEtcSaleInfo.getStaticDate(), DateUtil.FORMAT_YYYYMMDD)));

        }

        for (String dateVersion : dateVersionList) {
            XxlJobLogger.log(dateVersion + ">>>>>>>>生成大客户ETC消费明细报表（省内外）定时任务start");
            doEtcGroupDedution(dateVersion);
            XxlJobLogger.log(dateVersion + ">>>>>>>>生成大客户ETC消费明细报表（省内外）定时任务end");

        }
        return ReturnT.SUCCESS;

    }

    /**
     * 根据版本号执行 生成大客户ETC消费明细报表（省内外）
     */
    private void doEtcGroupDedution(String dateVersion) {

        List<String> dayList = getVersionListByDay(dateVersion);
        // Exceptions are caught per day, so a failing day does not stop the loop and `execute`
        // still returns SUCCESS.
        try {

            List<CustomerEtcSaleInfo> customerEtcSaleInfoList = generatePayableReportService.queryCustomerEtcSaleData(dayList);

            // A null or empty result writes nothing for that day and only logs it.
            if (customerEtcSaleInfoList != null && customerEtcSaleInfoList.size() > 0) {
                //版本号对应的日期
                Date nowDate = DateUtil.stringToDate(dateVersion, DateUtil.FORMAT_YYYYMMDD);

                generatePayableReportService.insertOrUpdateCustomerEtcSaleReport(customerEtcSaleInfoList, nowDate);

            } else {
                XxlJobLogger.log(dateVersion + "没有大客户ETC消费明细>>>>>>>>>>>>>>>>>");
            }

        } catch (Exception e) {
            e.printStackTrace();
            XxlJobLogger.log("运营中心应付款报表发生异常,error:{0}", e.getMessage());
        }
    }


    /**
     * 获取当天的版本列表，每15分钟一个版本
     */
    private static List<String> getVersionList() {
        Date nowDate = new Date();
        Date startDate = DateUtil.getDateStartTime(nowDate);
        Date endDate = DateUtil.getNextDateStartTime(nowDate);
        List<String> versionList = new ArrayList<>();
        while (startDate.before(endDate)) {
            String dateStr = DateUtil.format(startDate, DateUtil.FORMAT_YYYYMMDDHHMM);
            versionList.add(dateStr);
            startDate = DateUtil.addDay(startDate, 15, (short) 4);
        }

        return versionList;
    }

    /**
     * 根据传入版本号获取至今的版本列表，每天一个版本
     */
    private static List<String> getVersionListByDate(String dateVersion) {
        Date nowDate = new Date();
        Date startDate = DateUtil.stringToDate(dateVersion, DateUtil.FORMAT_YYYYMMDD);
        List<String> versionList = new ArrayList<>();
        // A start version later than the current time gives an empty list, so no day is processed.
        while (startDate.before(nowDate)) {
            String dateStr = DateUtil.format(startDate, DateUtil.FORMAT_YYYYMMDD);
            versionList.add(dateStr);
            startDate = DateUtil.addDay(startDate, 1, (short) 2);
        }

        return versionList;
    }

    /**
     * 根据日期获取版本列表，从前一天21:55开始，到当天20:00之前
     */
    private static List<String> getVersionListByDay(String dateVersion) {

        Date startDate = DateUtil.stringToDate(dateVersion + FIRST_HHMM, DateUtil.FORMAT_YYYYMMDDHHMM);
        //从上一天晚上2155开始
        startDate = DateUtil.addDay(startDate, -1, (short) 2);
        Date endDate = DateUtil.stringToDate(dateVersion + LAST_HHMM, DateUtil.FORMAT_YYYYMMDDHHMM);
        List<String> versionList = new ArrayList<>();
        // The end bound is exclusive, so a version equal to 20:00 is not added; each step uses the
        // project's `addDay` with amount 2 and unit code 3.
        while (startDate.before(endDate)) {
            String dateStr = DateUtil.format(startDate, DateUtil.FORMAT_YYYYMMDDHHMM);
            versionList.add(dateStr);
            startDate = DateUtil.addDay(startDate, 2, (short) 3);
        }
        return versionList;
    }


    public static void main(String[] args) {
        Date nowDate = DateUtil.stringToDate("20200301", DateUtil.FORMAT_YYYYMMDD);
        System.out.println(nowDate);
    }
}
