package com.huawei.hpc.monitor.server.config;

import com.huawei.hpc.common.om.AlarmDesc;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * 自定义告警属性
 */
@Configuration
@PropertySource(factory = YamlPropertySourceFactory.class, ignoreResourceNotFound = true, value = "file:./config/application-alarmdesc.yml")
@RefreshScope
@ConfigurationProperties(prefix = "alarmdesc")
@Data
public class AlarmDescProperties {

    /**
     * 自定义告警列表
     */
    private List<AlarmDesc> alarmList;
}
