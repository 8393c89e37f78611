/*
 * Finds deduction-result rows by example and updates one, passing straight through to
 * SCDeductionResultMapper.
 */
package com.privevia.selfclse.persistense.service;

import com.privevia.selfclse.persistense.beans.SCDeductionResult;
import com.privevia.selfclse.persistense.mapper.SCDeductionResultMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import java.util.List;

@Service
public class SCDeductionResultService {
    @Autowired
    private SCDeductionResultMapper scDeductionResultMapper;

    /** Rows matching the non-null fields of the example. */
    public List<SCDeductionResult> selectList(SCDeductionResult example) {
        return scDeductionResultMapper.selectList(example);
    }

    public boolean update(SCDeductionResult result) {
        // True when the update touched at least one row; false when no row matched.
        return scDeductionResultMapper.update(result) > 0;
    }
}
