/*
 * Reads self transactions for one sign channel, filtered on two inclusive time ranges at once.
 */
package com.privevia.selfclse.persistense.mapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.privevia.selfclse.persistense.beans.SelfTransactionInfo;

/**
 * Both ranges must hold. A row deducted inside [start, end] but exiting outside [partStart,
 * partEnd] is left out, so the exit range has to cover such rows for them to appear.
 */
@Mapper
public interface SelfTransactionInfoMapper {

    /** Deducted in [start, end], with the exit time (partition key) in [partStart, partEnd]. */
    @Select("SELECT * FROM self_transaction_info WHERE sign_channel = #{signChannel}"
            + " AND last_deduction_time BETWEEN #{start} AND #{end} AND extime BETWEEN #{partStart} AND #{partEnd} ORDER BY id")
    List<SelfTransactionInfo> selectBySignChannelAndBetweenTime(@Param("signChannel") String signChannel,
                                                                @Param("start") Date start, @Param("end") Date end,
                                                                @Param("partStart") Date partStart,
                                                                @Param("partEnd") Date partEnd);
}
