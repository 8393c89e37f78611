/*
 * Reads group-customer payable data through GeneratePayableReportMapper and rewrites three daily
 * report tables. Each insertOrUpdate method deletes the rows of staticDate and then inserts the
 * new list in one transaction. A rerun for the same day therefore replaces the rows instead of
 * duplicating them, and a runtime exception during the inserts rolls back the delete as well.
 */
package com.privevia.selfclse.persistense.service;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.privevia.selfclse.persistense.beans.CustomerEtcSaleInfo;
import com.privevia.selfclse.persistense.beans.EtcCenterReprotInfo;
import com.privevia.selfclse.persistense.beans.GroupAccountsPayableInfo;
import com.privevia.selfclse.persistense.beans.GroupCustomerInfo;
import com.privevia.selfclse.persistense.beans.PayableReportVo;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor.SendFileTypeEnum;
import com.privevia.selfclse.persistense.mapper.GeneratePayableReportMapper;

/** The group-customer payable, ETC-centre payable and customer ETC-sale reports; each day's rows replace the old ones. */
@Service
public class GeneratePayableReportService {
    @Autowired
    private GeneratePayableReportMapper generatePayableReportMapper;

    public List<GroupCustomerInfo> queryGroupCostom() {
        return generatePayableReportMapper.queryGroupCostom();
    }

    /** How many of the versions have a deduction download (monitor row of any org). */
    public Integer queryVersionSum(List<String> versions) {
        // Only monitor rows of the deduction-download file type are counted. Any org's row counts,
        // so three versions that each have a download give 3.
        return generatePayableReportMapper.countVersions(SendFileTypeEnum.DEDUCTION_TRANSACTION_DOWNLOAD.getCode(), versions);
    }

    public Integer queryETCVersionSum(List<String> versions) {
        // Delegates to queryVersionSum, so both methods always return the same count.
        return queryVersionSum(versions);
    }

    /** One element per deduction of the versions made with a group customer's card. */
    public List<PayableReportVo> queryPayableData(List<String> versions) {
        return generatePayableReportMapper.queryPayableData(versions);
    }

    /**
     * The transaction only applies when the method is called through the Spring proxy; a call from
     * another method of this class bypasses it.
     */
    @Transactional
    public void insertOrUpdateDedutionReport(List<GroupAccountsPayableInfo> list, Date staticDate) {
        generatePayableReportMapper.deleteDedutionReport(staticDate);
        // Rows keep whatever staticDate they already carry. Here staticDate only chooses which
        // rows are deleted.
        list.forEach(generatePayableReportMapper::insertDedutionReport);
    }

    @Transactional
    public void insertOrUpdateEtcCenterReport(List<EtcCenterReprotInfo> list, Date staticDate) {
        generatePayableReportMapper.deleteEtcCenterReport(staticDate);
        // As with the deduction report, staticDate is used only for the delete; the inserted rows
        // are not stamped.
        list.forEach(generatePayableReportMapper::insertEtcCenterReport);
    }

    public CustomerEtcSaleInfo queryMaxCustomerEtcSaleInfo() {
        return generatePayableReportMapper.queryMaxCustomerEtcSaleInfo();
    }

    /** Per group customer, the in- and out-of-province deductions of the versions. */
    public List<CustomerEtcSaleInfo> queryCustomerEtcSaleData(List<String> versions) {
        return generatePayableReportMapper.queryCustomerEtcSaleData(versions);
    }

    /**
     * The delete and the inserts share one transaction, so a failed insert leaves the old rows of
     * the day in place.
     */
    @Transactional
    public void insertOrUpdateCustomerEtcSaleReport(List<CustomerEtcSaleInfo> list, Date staticDate) {
        generatePayableReportMapper.deleteCustomerEtcSale(staticDate);
        for (CustomerEtcSaleInfo info : list) {
            // Each row is stamped with the date whose rows were just deleted, so a later rerun for
            // that day replaces these rows too.
            info.setStaticDate(staticDate);
            generatePayableReportMapper.insertCustomerEtcSale(info);
        }
    }
}
