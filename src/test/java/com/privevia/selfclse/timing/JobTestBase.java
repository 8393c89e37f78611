package com.privevia.selfclse.timing;

import com.xxl.job.core.biz.model.ReturnT;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;
import stubs.XxlJobAdminStub;

/**
 * Runs jobs as the executor does: one shared application context on the test database, each handler found by its
 * registered name through the XXL-JOB admin stand-in.
 */
@SpringBootTest(classes = TimingApplication.class)
@ActiveProfiles("test")
public abstract class JobTestBase {
    @Autowired
    protected JdbcTemplate jdbc;

    protected XxlJobAdminStub.Run run(String handlerName, String params) throws Exception {
        return XxlJobAdminStub.trigger(handlerName, params);
    }

    /** Runs the handler with a field of a bean set to value for this run only. */
    protected XxlJobAdminStub.Run runWith(Object bean, String field, Object value, String handlerName, String params)
            throws Exception {
        Object kept = ReflectionTestUtils.getField(bean, field);
        ReflectionTestUtils.setField(bean, field, value);
        try {
            return run(handlerName, params);
        } finally {
            ReflectionTestUtils.setField(bean, field, kept);
        }
    }

    protected static boolean succeeded(XxlJobAdminStub.Run run) {
        return run.result != null && run.result.getCode() == ReturnT.SUCCESS_CODE;
    }
}
