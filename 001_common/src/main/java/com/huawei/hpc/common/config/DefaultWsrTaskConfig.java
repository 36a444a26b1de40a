package com.huawei.hpc.common.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * WSR任务配置
 *
 **/
@Component
@ConfigurationProperties(prefix = "wsr")
@Data
public class DefaultWsrTaskConfig {
    // wsr文件存放路径
    private String outDir;

    // wsr时间间隔
    private int time;

    // 是否启用WSR
    private boolean enabled;
}
