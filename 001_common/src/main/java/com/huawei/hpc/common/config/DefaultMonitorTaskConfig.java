package com.huawei.hpc.common.config;

import com.huawei.hpc.common.monitor.entity.ScheduledGroupDTO;
import com.huawei.hpc.common.monitor.entity.SubTaskDTO;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 服务器监控任务配置
 *
 */
@Component
@ConfigurationProperties(prefix = "monitortask")
@Data
public class DefaultMonitorTaskConfig {
    // 任务项列表
    private List<SubTaskDTO> subTasks;

    // 任务组列表
    private List<ScheduledGroupDTO> scheduledGroups;
}
