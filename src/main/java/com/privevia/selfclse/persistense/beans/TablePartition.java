package com.privevia.selfclse.persistense.beans;

import lombok.Data;

/**
 * A table extended by a monthly RANGE partition: fileName is the partition name prefix, lastRangeDate the last month
 * created (yyyyMM).
 */
@Data
public class TablePartition {
    private Long id;
    private String tableName;
    private String fileName;
    private String lastRangeDate;
}
