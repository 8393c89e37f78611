/*
 * Builds two beans from application properties: the XXL-JOB executor and the XXL-CONF client
 * factory. Each value comes from a placeholder with no default, so a missing property stops the
 * context from starting. The executor is started when Spring initialises it and is destroyed when
 * the context closes.
 */
package com.privevia.selfclse.timing.config;

import com.xxl.conf.core.spring.XxlConfFactory;
import com.xxl.job.core.executor.XxlJobExecutor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The XXL-JOB executor, which registers every @JobHander bean and serves the executor port, and the XXL-CONF client.
 */
@Configuration
public class XxlConfig {

    /**
     * initMethod start brings the executor up with the admin addresses, port and log path set
     * below. destroyMethod destroy shuts it down with the context, so the executor lives as long
     * as the application context.
     */
    @Bean(initMethod = "start", destroyMethod = "destroy")
    public XxlJobExecutor xxlJobExecutor(@Value("${xxl.job.executor.ip}") String ip,
                                         @Value("${xxl.job.executor.port}") int port,
                                         @Value("${xxl.job.executor.appname}") String appName,
                                         @Value("${xxl.job.admin.addresses}") String adminAddresses,
                                         @Value("${xxl.job.accessToken}") String accessToken,
                                         @Value("${xxl.job.executor.logpath}") String logPath) {
        XxlJobExecutor executor = new XxlJobExecutor();
        executor.setIp(ip);
        executor.setPort(port);
        executor.setAppName(appName);
        executor.setAdminAddresses(adminAddresses);
        executor.setAccessToken(accessToken);
        executor.setLogPath(logPath);
        return executor;
    }

    /**
     * Declared static, so Spring can create the factory without first instantiating XxlConfig.
     */
    @Bean
    public static XxlConfFactory xxlConfFactory(@Value("${xxl.conf.admin.address}") String adminAddress,
                                                @Value("${xxl.conf.env}") String env,
                                                @Value("${xxl.conf.access.token}") String accessToken,
                                                @Value("${xxl.conf.mirrorfile}") String mirrorfile) {
        XxlConfFactory factory = new XxlConfFactory();
        factory.setAdminAddress(adminAddress);
        factory.setEnv(env);
        factory.setAccessToken(accessToken);
        factory.setMirrorfile(mirrorfile);
        return factory;
    }
}
