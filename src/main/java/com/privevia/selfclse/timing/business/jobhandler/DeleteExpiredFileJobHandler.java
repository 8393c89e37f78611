package com.privevia.selfclse.timing.business.jobhandler;

import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;

import org.springframework.beans.factory.annotation.Value;

public class DeleteExpiredFileJobHandler extends IJobHandler {
    private Integer EXPIRED_DAY = 365;
    /**
     * This is injected from local.jsonZipDir with no default, so the property must be defined.
     */
    @Value("${local.jsonZipDir}")
    private String jsonZipDir;

    @Override
    public ReturnT<String> execute(String... params) throws Exception {

        return null;
    }
}
