/*
 * Computes and saves a payable report for each payment org named in the job argument. `execute`
 * parses "KEY=VALUE&..." pairs from the first argument and runs `generatePayableReport` for each
 * '-'-separated code. Each code runs in its own try block, so one org's failure is logged and the
 * rest continue, and the job reports success regardless. For an org, the statistic date comes from
 * `getStaticDate`. That date is shifted by separate pay and refund delay days and paired with
 * start times to form two one-day windows. At least 12 deduction versions must exist in the pay
 * window before amounts are summed. The saved payable amount is ETC trade money minus refund
 * money.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.persistense.beans.EtcPayAbleReport;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor;
import com.privevia.selfclse.persistense.service.EtcPayAbleReportService;
import com.privevia.selfclse.persistense.service.SendPayOrgMonitorService;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHander;
import com.xxl.job.core.log.XxlJobLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Desc：生成ETC应付款统计报表处理器
 */
@JobHander("GenerateEtcPayAbleReportJobHandler")
@Component
public class GenerateEtcPayableReportJobHandler extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(GenerateEtcPayableReportJobHandler.class);
    /**
     * Appended to a yyyyMMdd date to close a window, e.g. "20210128" becomes "202101282400".
     */
    private static final String LAST_HHMM = "2400";
    private static final String PARAM_KEY_PAYCODES = "PAYCODES";
    private static final String PARAM_KEY_STATICDATE = "STATICDATE";
    private static final String PARAM_KEY_PAY_FIRST_HHMM = "PAY_FIRST_HHMM";
    private static final String PARAM_KEY_REFUND_FIRST_HHMM = "REFUND_FIRST_HHMM";
    private static final String PARAM_KEY_PAY_DELAY_DAYS = "PAY_DELAY_DAYS";
    private static final String PARAM_KEY_REFUND_DELAY_DAYS = "REFUND_DELAY_DAYS";

    /**
     * With start "0000" and zero delay days, both windows default to the whole statistic day
     * itself.
     */
    private static final String PARAM_VALUE_PAY_FIRST_HHMM = "0000";
    private static final String PARAM_VALUE_REFUND_FIRST_HHMM = "0000";
    private static final Integer PARAM_VALUE_PAY_DELAY_DAYS = 0;
    private static final Integer PARAM_VALUE_REFUND_DELAY_DAYS = 0;

    @Autowired
    private EtcPayAbleReportService etcPayAbleReportService;
    @Autowired
    private SendPayOrgMonitorService sendPayOrgMonitorService;

    @Override
    public ReturnT<String> execute(String...params) throws Exception {
        XxlJobLogger.log(">>>>>>>>params:{0},now:{1}", params);
        //解析参数(输入或使用默认值)
        Map<String, String> paramsMap = new HashMap<String, String>();
        if(params == null || params.length <=0) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "参数不能为空");
        } else {
            // Only the first element is parsed; any further elements are ignored.
            paramsMap = parseParameters(params[0]);
            String payCodes = paramsMap.get(PARAM_KEY_PAYCODES);
            if(StringUtils.isBlank(payCodes)) {
                return new ReturnT<String>(ReturnT.FAIL_CODE, "统计机构参数不能为空");
            }

            // "A-B" gives two runs. "A--B" also yields an empty code, which fails the blank check
            // in `generatePayableReport` and is logged.
            for(String payCode:payCodes.split("-")) {
                XxlJobLogger.log(">>>>>>>>生成机构编号:{0} 应付款报表定时任务start", payCode);
                // A failing org is logged and skipped, and any report already saved for earlier
                // orgs stays in place.
                try {
                    generatePayableReport(payCode, paramsMap);
                } catch (Exception e) {
                    log.error(">>>>>>>>生成机构编号:{} 应付款报表定时任务出错", payCode, e);
                    XxlJobLogger.log(">>>>>>>>生成机构编号:{0} 应付款报表定时任务出错:{1}", payCode, e);
                } finally {
                    XxlJobLogger.log(">>>>>>>>生成机构编号:{0} 应付款报表定时任务end", payCode);
                }
            }

            return ReturnT.SUCCESS;
        }
    }

    /**
     * 统计指定机构待结算数据(支出、托收)
     *
     * @param payCode 统计的机构编码
     * @param paramsMap 定时任务参数
     */
    private void generatePayableReport(String payCode, Map<String, String> paramsMap) {
        if (StringUtils.isBlank(payCode)) {
            throw new RuntimeException("参数不能为空");
        }
        //判断是否是手动输入了STATICDATE，若有则按输入统计，若没有则在查出最大日期基础上+1天
        String staticDateValue = paramsMap.get(PARAM_KEY_STATICDATE);
        Date staticDate = getStaticDate(payCode, staticDateValue);
        //获取参加付款的统计账期日
        Integer payDelayDays = StringUtils.isBlank(paramsMap.get(PARAM_KEY_PAY_DELAY_DAYS)) ? PARAM_VALUE_PAY_DELAY_DAYS : Integer.valueOf(paramsMap.get(PARAM_KEY_PAY_DELAY_DAYS));
        // A non-numeric delay value makes `Integer.valueOf` throw `NumberFormatException`, which
        // ends this org's run.
        String payFirstHhmm = StringUtils.isBlank(paramsMap.get(PARAM_KEY_PAY_FIRST_HHMM)) ? PARAM_VALUE_PAY_FIRST_HHMM : paramsMap.get(PARAM_KEY_PAY_FIRST_HHMM);
        // With statistic date 20210128 and pay delay 1, the pay window runs from "202101290000" to
        // "202101292400".
        Date staticPayDay = DateUtil.addDay(staticDate, payDelayDays, (short) 2);
        String staticPayDayStr = DateUtil.format(staticPayDay, DateUtil.FORMAT_YYYYMMDD);
        //计算统计开始、结束统计的日期字符串,精确到分，只是日期不同
        String startPayTimeStr = new StringBuilder(staticPayDayStr).append(payFirstHhmm).toString();
        String endPayTimeStr = new StringBuilder(staticPayDayStr).append(LAST_HHMM).toString();
        //检查是否已补充足所有版本数据(至少12个版本)
        Integer versionNum = sendPayOrgMonitorService.countOrgVersion(SendPayOrgMonitor.SendFileTypeEnum.DEDUCTION_TRANSACTION_DOWNLOAD.getCode(), payCode, startPayTimeStr, endPayTimeStr);
        // Fewer than 12 versions, or a null count, stops this org before anything is saved.
        if(versionNum == null || versionNum < 12){
            throw new RuntimeException("该统计日期版本数据不完整，暂时无法统计");
        }
        //统计参数范围内的通行数据(应收款)
        EtcPayAbleReport payResult = etcPayAbleReportService.staticPayResult(payCode, startPayTimeStr, endPayTimeStr);
        // With no pay data, a zeroed report is built so refunds can still be applied. Its static
        // and create dates are overwritten below.
        if(payResult == null) {
            payResult = new EtcPayAbleReport();
            payResult.setPayCode(payCode);
            payResult.setStaticDate(new Date());
            payResult.setEtcTradeCount(0);
            payResult.setEtcTradeMoney(0L);
            payResult.setRefundTradeCount(0);
            payResult.setRefundTradeMoney(0L);
            payResult.setPaySumMoney(0L);
            payResult.setCreateTime(new Date());
        }
        //获取参与托收的账期日
        Integer refundDelayDays = StringUtils.isBlank(paramsMap.get(PARAM_KEY_REFUND_DELAY_DAYS)) ? PARAM_VALUE_REFUND_DELAY_DAYS : Integer.valueOf(paramsMap.get(PARAM_KEY_REFUND_DELAY_DAYS));
        String refundFirstHhmm = StringUtils.isBlank(paramsMap.get(PARAM_KEY_REFUND_FIRST_HHMM)) ? PARAM_VALUE_REFUND_FIRST_HHMM : paramsMap.get(PARAM_KEY_REFUND_FIRST_HHMM);
        // The refund window is built the same way as the pay window, but it is parsed into Date
        // values because the refund query takes dates rather than strings.
        Date staticRefundDay = DateUtil.addDay(staticDate, refundDelayDays, (short) 2);
        String staticRefundDayStr = DateUtil.format(staticRefundDay, DateUtil.FORMAT_YYYYMMDD);
        //计算统计开始、结束统计的日期字符串,精确到分，只是日期不同
        String startRefundTimeStr = new StringBuilder(staticRefundDayStr).append(refundFirstHhmm).toString();
        Date startRefundTime = DateUtil.stringToDate(startRefundTimeStr, DateUtil.FORMAT_YYYYMMDDHHMM);
        String endTimeStr = new StringBuilder(staticRefundDayStr).append(LAST_HHMM).toString();
        Date endRefundTime = DateUtil.stringToDate(endTimeStr, DateUtil.FORMAT_YYYYMMDDHHMM);
        //统计在统计范围内的机构所有托收数据(托收款)
        EtcPayAbleReport refundResult = etcPayAbleReportService.staticRefundResult(payCode, startRefundTime, endRefundTime);
        // No refund result counts as zero refunds.
        Integer refundTradeCount = refundResult!=null?refundResult.getRefundTradeCount() : 0;
        Long refundTradeMoney = refundResult!=null?refundResult.getRefundTradeMoney() : 0L;
        payResult.setRefundTradeCount(refundTradeCount);
        payResult.setRefundTradeMoney(refundTradeMoney);
        // 应付款==收款金额-托收金额
        Long etcTradeMoney = payResult.getEtcTradeMoney() != null ? payResult.getEtcTradeMoney() : 0L;
        payResult.setPaySumMoney((etcTradeMoney-refundTradeMoney));
        // The saved static date is the computed statistic day, not the run time.
        payResult.setStaticDate(staticDate);
        payResult.setCreateTime(new Date());
        //入库
        etcPayAbleReportService.saveOrUpdate(payResult);
    }

    /**
     * 获取本次任务统计的日期
     * @param payCode 支付机构code
     * @param staticDateValue 定时任务参数
     * @return 统计日期
     */
    private Date getStaticDate(String payCode, String staticDateValue) {
        // An explicit date is parsed as yyyyMMdd. Otherwise the latest saved date for the org plus
        // one day is used, e.g. 20210127 becomes 20210128. With no saved report, yesterday is
        // used.
        if (StringUtils.isNotBlank(staticDateValue)) {
            return DateUtil.stringToDate(staticDateValue, DateUtil.FORMAT_YYYYMMDD);
        }
        Date date = etcPayAbleReportService.selectMaxStaticDate(payCode);
        if (date != null) {
            return DateUtil.addDay(date, 1, (short) 2);
        } else {
            return DateUtil.addDay(new Date(), -1, (short) 2);
        }
    }

    /**
     * 解析定时任务参数
     *
     * @param parameterString 字符串参数 如"STATICDATE=20210128&PAY_FIRST_HHMM=0000"
     * @return 参数键值对
     */
    public static Map<String, String> parseParameters(String parameterString) {
        // Pairs that do not split into exactly two parts on '=' are dropped, such as "A=" or
        // "A=b=c". A repeated key keeps its last value, and keys must match the constants exactly,
        // case included.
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


}
