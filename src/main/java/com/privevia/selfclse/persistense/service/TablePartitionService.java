/*
 * Supports monthly table partitioning. It lists the partition definitions, adds a partition whose
 * upper bound is one month after a definition's lastRangeDate, and stores a new lastRangeDate.
 * Dates are parsed in the 'T' form and handed to the mapper in the space form.
 */
package com.privevia.selfclse.persistense.service;

import com.privevia.selfclse.persistense.beans.TablePartition;
import com.privevia.selfclse.persistense.mapper.TablePartitionMapper;
import com.privevia.selfclse.timing.business.utils.DateUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import java.util.Date;
import java.util.List;

@Service
public class TablePartitionService {
    @Autowired
    private TablePartitionMapper tablePartitionMapper;

    /**
     * Returns every row of the table; this method does not check whether a partition is due.
     */
    public List<TablePartition> findNeedCreatePartitionList() {
        return tablePartitionMapper.findAll();
    }

    /** Adds the partition fileName for the month that starts at lastRangeDate (yyyy-MM-dd'T'HH:mm:ss). */
    public void procFileGroupAdd(TablePartition partition) {
        // stringToDate throws IllegalArgumentException when lastRangeDate does not match the 'T'
        // pattern.
        Date start = DateUtil.stringToDate(partition.getLastRangeDate(), DateUtil.FORMAT_YYYY_MM_DDTHH_MM_SS);
        // Unit 1 of addDay is months, so a start at midnight on the first of a month gives
        // midnight on the first of the next month. From the 31st, Calendar clamps the result to
        // the last day of a shorter month.
        String end = DateUtil.format(DateUtil.addDay(start, 1, (short) 1), DateUtil.FORMAT_YYYY_MM_DD_HH_MM_SS);
        tablePartitionMapper.addPartition(partition.getTableName(), partition.getFileName(), end);
    }

    public boolean updateLastRangeDate(Long id, String month) {
        // Returns true when at least one row changed, and false when no row has that id.
        return tablePartitionMapper.updateLastRangeDate(id, month) > 0;
    }
}
