package com.huawei.hpc.common.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 服务端通用参数设置
 *
 **/
@Configuration
@ConfigurationProperties(prefix = "base")
@Data
public class CommonConfig {
    // hpc内部认证token
    private String hpcToken = "";

    // 扩展配置文件路径
    private String extConfigPath;
}
