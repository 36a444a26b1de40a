/*
 * Binds the wsr-prefixed properties (output directory, time, enabled flag) into a Spring bean.
 */
package com.huawei.hpc.monitor.server.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 *  wsr配置
 */
@Data
@Component
@ConfigurationProperties (prefix = "wsr")
public class DefaultWsrTaskConfig {
    private String outDir;

    private int time;

    // Defaults to false when wsr.enabled is absent.
    private boolean enabled;

}
