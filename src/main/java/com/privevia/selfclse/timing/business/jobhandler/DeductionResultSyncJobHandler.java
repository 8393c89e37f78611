/*
 * Scheduled job that copies unsynced deduction results into their matching deduction transaction
 * records and marks each result as synced. Results are loaded by the flag isSyncSuccess = 0. For
 * each result, the transaction is updated first and the result is flagged second, so a row whose
 * transaction update fails stays unsynced and is picked up on the next run. The run reports
 * failure when any row did not complete both steps.
 */
package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.persistense.beans.DeductionTransactionInfo;
import com.privevia.selfclse.persistense.beans.SCDeductionResult;
import com.privevia.selfclse.persistense.common.enums.DeductionStatusEnum;
import com.privevia.selfclse.persistense.service.DeductionTransactionInfoService;
import com.privevia.selfclse.persistense.service.SCDeductionResultService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHander;
import com.xxl.job.core.log.XxlJobLogger;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@JobHander(value = "deductionResultSyncJobHandler")
@Component
public class DeductionResultSyncJobHandler extends IJobHandler {
    private static final Logger log = LoggerFactory.getLogger(DeductionResultSyncJobHandler.class);
    @Autowired
    private SCDeductionResultService scDeductionResultService;
    @Autowired
    private DeductionTransactionInfoService deductionTransactionInfoService;
    @Override
    public ReturnT<String> execute(String... params) throws Exception {
        String jodTitle = "扣款结果同步余额数据定时";
        XxlJobLogger.log(String.format("start deductionResultSyncJob…%s", jodTitle));
        long startMillis = System.currentTimeMillis();
        try {
            int successCount = 0;
            SCDeductionResult deductionResult = new SCDeductionResult();
            deductionResult.setIsSyncSuccess(0);
            // The filter object sets only the sync flag, so the selection covers every result
            // still marked 0.
            List<SCDeductionResult> deductionResultList = scDeductionResultService.selectList(deductionResult);
            if (CollectionUtils.isEmpty(deductionResultList)){
                log.info("农行扣款结果没有需要同步的数据");
                XxlJobLogger.log("农行扣款结果没有需要同步的数据");
                // An empty selection returns success right away, without writing the closing
                // timing log line.
                return  ReturnT.SUCCESS;
            }
            for (SCDeductionResult scDeductionResult : deductionResultList) {
                // The per-row try lets one failing row be logged and skipped while the remaining
                // rows are still processed.
                try {
                    DeductionTransactionInfo transactionInfo = new DeductionTransactionInfo();
                    transactionInfo.setFundBalance(scDeductionResult.getAmt());
                    transactionInfo.setListNo(scDeductionResult.getListNo());
                    transactionInfo.setLastDeductionTime(scDeductionResult.getChargeBackTime());
                    // Every synced result is recorded as a successful payment, whatever other
                    // fields it carries.
                    transactionInfo.setDeductionStatus(DeductionStatusEnum.SUCCESS_PAY.getCode());
                    transactionInfo.setPayOrgId(scDeductionResult.getOrgId());
                    // The vehicle id is built as plate, an underscore, and plate colour, for
                    // example plate ABC123 with colour 0 gives ABC123_0.
                    transactionInfo.setVehicleId(scDeductionResult.getVehiclePlate() + "_" + scDeductionResult.getVehiclePlateColor());
                    if (!deductionTransactionInfoService.update(transactionInfo)) {
                        log.error("未成功更新扣款记录:{}",transactionInfo);
                        XxlJobLogger.log("listNo:{0}未成功更新扣款记录",scDeductionResult.getListNo());
                        continue;
                    }
                    // The result is flagged only after its transaction update reports success.
                    scDeductionResult.setUpdateTime(new Date());
                    scDeductionResult.setIsSyncSuccess(1);
                    // If this update fails, the transaction record has already been changed but
                    // the result keeps flag 0, so the next run applies the same values to it
                    // again.
                    if (!scDeductionResultService.update(scDeductionResult)){
                        log.error("未成功更新扣款结果:{}",scDeductionResult);
                        XxlJobLogger.log("listNo:{0}未成功更新扣款结果",scDeductionResult.getListNo());
                        continue;
                    }
                    successCount++;
                } catch (Exception e) {
                    log.error("handleSyncDeductionResult方法更新数据失败:{}",scDeductionResult.getListNo(),e.getMessage());
                    XxlJobLogger.log("listNo:{0}扣款结果同步的数据失败{1}",scDeductionResult.getListNo(),e.getMessage());
                }
            }
            // Failures are counted as total minus successes, so rows skipped by either update and
            // rows that threw an exception all count as failed.
            log.info("同步农行扣款结果数据共:{}条，成功有:{}条，失败有：{}条",deductionResultList.size(),successCount,deductionResultList.size()-successCount);
            // For example, with 10 rows and 8 successes the job returns FAIL even though 8 rows
            // were synced.
            if (deductionResultList.size() !=successCount){
                return  ReturnT.FAIL;
            }
        } catch (Exception e) {
            XxlJobLogger.log(String.format("end deductionResultSyncJob……%s, spend[%s]ms, 执行异常:%s", jodTitle, System.currentTimeMillis() - startMillis,e.getMessage()));
            return ReturnT.FAIL;
        }

        XxlJobLogger.log(String.format("end deductionResultSyncJob……%s, spend[%s]ms", jodTitle, System.currentTimeMillis() - startMillis));
        return ReturnT.SUCCESS;
    }
}
