/*
 * Binds the scheduled-task list under the monitortask prefix into a Spring bean, using
 * Lombok-generated setters.
 */
package com.huawei.hpc.monitor.server.config;

import com.huawei.hpc.common.monitor.entity.ScheduledTaskDTO;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 监控采集配置
 */
@Component
@ConfigurationProperties (prefix = "monitortask")
@Data
public class DefaultMonitorTaskConfig {
    // Stays null when no monitortask.scheduledTasks entries are configured.
    private List<ScheduledTaskDTO> scheduledTasks;
}
