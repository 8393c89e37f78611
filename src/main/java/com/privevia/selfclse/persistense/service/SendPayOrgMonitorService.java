/*
 * Records each package sent to a pay organisation as a SendPayOrgMonitor row and links the packed
 * source rows to it. All version lookups go through one mapper query, maxVersion, which takes a
 * type, an optional single org and an optional list of orgs to exclude. The save methods insert
 * the monitor first and then write the rows or flags that depend on it, all inside one Spring
 * transaction, so a runtime exception in any step also undoes the monitor. saveWithRows is the
 * shared loop behind the four list savers, and it needs the insert to set the monitor's id.
 */
package com.privevia.selfclse.persistense.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.privevia.selfclse.persistense.beans.DeductionTransactionInfo;
import com.privevia.selfclse.persistense.beans.EExit;
import com.privevia.selfclse.persistense.beans.PassTransactionInfo;
import com.privevia.selfclse.persistense.beans.RefundOnlineInfo;
import com.privevia.selfclse.persistense.beans.RefundSyncInfo;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor;
import com.privevia.selfclse.persistense.beans.SendPayOrgMonitor.SendFileTypeEnum;
import com.privevia.selfclse.persistense.common.enums.HadCreateSendFileEnum;
import com.privevia.selfclse.persistense.mapper.CardInfoMapper;
import com.privevia.selfclse.persistense.mapper.DeductionTransactionInfoMapper;
import com.privevia.selfclse.persistense.mapper.EExitMapper;
import com.privevia.selfclse.persistense.mapper.ObuInfoMapper;
import com.privevia.selfclse.persistense.mapper.PassTransactionInfoMapper;
import com.privevia.selfclse.persistense.mapper.RefundOnlineInfoMapper;
import com.privevia.selfclse.persistense.mapper.RefundSyncInfoMapper;
import com.privevia.selfclse.persistense.mapper.SendPayOrgMonitorMapper;

@Service
public class SendPayOrgMonitorService {
    /**
     * The eight injected mappers are the only fields, so the service holds no state of its own.
     */
    @Autowired
    private SendPayOrgMonitorMapper sendPayOrgMonitorMapper;
    @Autowired
    private DeductionTransactionInfoMapper deductionTransactionInfoMapper;
    @Autowired
    private PassTransactionInfoMapper passTransactionInfoMapper;
    @Autowired
    private RefundOnlineInfoMapper refundOnlineInfoMapper;
    @Autowired
    private RefundSyncInfoMapper refundSyncInfoMapper;
    @Autowired
    private CardInfoMapper cardInfoMapper;
    @Autowired
    private ObuInfoMapper obuInfoMapper;
    @Autowired
    private EExitMapper eExitMapper;

    /** Highest version of the type over all orgs except excludePayOrgId (null: all orgs); null if none. */
    public String findMaxVersion(Integer sendFileType, String excludePayOrgId) {
        // A single excluded org is wrapped in a one-element list so the same query also serves
        // findMaxVersionExclude. A null id becomes a null list, and the single-org filter is
        // always null here.
        return sendPayOrgMonitorMapper.maxVersion(sendFileType, null,
                excludePayOrgId == null ? null : Collections.singletonList(excludePayOrgId));
    }

    /**
     * Uses the same query as findMaxVersion, but passes the caller's exclusion list as it is and
     * sets no single-org filter.
     */
    public String findMaxVersionExclude(Integer sendFileType, List<String> excludePayOrgIds) {
        return sendPayOrgMonitorMapper.maxVersion(sendFileType, null, excludePayOrgIds);
    }

    /**
     * Filters to the one org and excludes none, which gives that org's own highest version of the
     * type.
     */
    public String findOrgMaxVersion(Integer sendFileType, String payOrgid) {
        return sendPayOrgMonitorMapper.maxVersion(sendFileType, payOrgid, null);
    }

    public List<SendPayOrgMonitor> findByCondition(String payOrgid, String version, Integer sendFileType) {
        return sendPayOrgMonitorMapper.findByCondition(payOrgid, version, sendFileType);
    }

    /** Rows of the type with startVersion <= version <= endVersion, all orgs, non-empty files first. */
    public List<SendPayOrgMonitor> findByVersion(String startVersion, String endVersion, Integer sendFileType) {
        return sendPayOrgMonitorMapper.findByVersion(startVersion, endVersion, sendFileType);
    }

    /** The pass and deduction packages of one day (yyyyMMdd). */
    public List<SendPayOrgMonitor> findDayCheckList(String day) {
        // Only the pass-download and deduction-download type codes are passed, so other package
        // types of that day are left out.
        return sendPayOrgMonitorMapper.findDayCheckList(day, Arrays.asList(
                SendFileTypeEnum.PASS_TRANSACTION_DOWNLOAD.getCode(), SendFileTypeEnum.DEDUCTION_TRANSACTION_DOWNLOAD.getCode()));
    }

    /** Number of distinct versions of the type saved for the org between the two versions. */
    public Integer countOrgVersion(Integer sendFileType, String payOrgid, String startVersion, String endVersion) {
        return sendPayOrgMonitorMapper.countOrgVersion(sendFileType, payOrgid, startVersion, endVersion);
    }

    /**
     * A plain insert of one monitor with no linked rows and no transaction of this class; it
     * returns the mapper's insert result.
     */
    public int save(SendPayOrgMonitor monitor) {
        return sendPayOrgMonitorMapper.insert(monitor);
    }

    /**
     * All monitors and their deduction rows share one transaction. A runtime exception from any
     * insert rolls back every row written before it.
     */
    @Transactional
    public void saveDeductionTransactionMonitor(List<SendPayOrgMonitor> monitors) {
        saveWithRows(monitors, SendPayOrgMonitor::getDeductionTransactionInfos,
                DeductionTransactionInfo::setSendMonitorId, deductionTransactionInfoMapper::insert);
    }

    @Transactional
    public void savePassTransactionMonitor(List<SendPayOrgMonitor> monitors) {
        saveWithRows(monitors, SendPayOrgMonitor::getPassTransactionInfos,
                PassTransactionInfo::setSendMonitorId, passTransactionInfoMapper::insert);
    }

    @Transactional
    public void saveRefundOnlineInfoMonitor(List<SendPayOrgMonitor> monitors) {
        saveWithRows(monitors, SendPayOrgMonitor::getRefundOnlineInfos,
                RefundOnlineInfo::setSendMonitorId, refundOnlineInfoMapper::insert);
    }

    @Transactional
    public void saveRefundSyncInfoMonitor(List<SendPayOrgMonitor> monitors) {
        saveWithRows(monitors, SendPayOrgMonitor::getRefundSyncInfos,
                RefundSyncInfo::setSendMonitorId, refundSyncInfoMapper::insert);
    }

    /** Inserts each monitor, then its rows linked to it by the new monitor id. */
    private <T> void saveWithRows(List<SendPayOrgMonitor> monitors, Function<SendPayOrgMonitor, List<T>> rows,
                                  BiConsumer<T, Long> link, Consumer<T> insert) {
        // Each monitor is inserted before its rows, because the rows take its id.
        for (SendPayOrgMonitor monitor : monitors) {
            sendPayOrgMonitorMapper.insert(monitor);
            // A null row list saves the monitor alone, which is the same result as an empty list.
            List<T> list = rows.apply(monitor);
            if (list != null) {
                for (T row : list) {
                    // getId() is read after the insert, so the link value is whatever id the
                    // insert left on the monitor.
                    link.accept(row, monitor.getId());
                    insert.accept(row);
                }
            }
        }
    }

    /** Saves the monitor and marks the listed cards (face numbers) and OBUs (serial numbers) as packed. */
    @Transactional
    public void saveIssueInfoMonitor(SendPayOrgMonitor monitor, List<String> faceCardNums, List<String> obuSerialNumbers) {
        // The monitor is inserted first. Because the method is transactional, a failure in either
        // flag update also undoes this insert.
        sendPayOrgMonitorMapper.insert(monitor);
        // Both updates use the same HAD_CREATE code, which marks the cards and OBUs as already put
        // into a send file.
        Integer hadCreate = HadCreateSendFileEnum.HAD_CREATE.getCode();
        // A null or empty list skips the update, so the mapper is only called with at least one
        // face number. The OBU check below works the same way.
        if (faceCardNums != null && !faceCardNums.isEmpty()) {
            cardInfoMapper.updateHadCreateSendFile(faceCardNums, hadCreate);
        }
        if (obuSerialNumbers != null && !obuSerialNumbers.isEmpty()) {
            obuInfoMapper.updateHadCreateSendFile(obuSerialNumbers, hadCreate);
        }
    }

    /** Saves the monitor and marks the listed EExit rows as packed. */
    @Transactional
    public void saveDeductionEExitMonitor(SendPayOrgMonitor monitor, List<EExit> eExits) {
        // Follows the same order as saveIssueInfoMonitor: the monitor comes first, then the flag
        // update in the same transaction.
        sendPayOrgMonitorMapper.insert(monitor);
        if (eExits != null && !eExits.isEmpty()) {
            // Only the ids of the EExit objects are passed on; the objects themselves are not
            // changed.
            eExitMapper.updateHadCreateSendFile(eExits.stream().map(EExit::getId).collect(Collectors.toList()),
                    HadCreateSendFileEnum.HAD_CREATE.getCode());
        }
    }
}
