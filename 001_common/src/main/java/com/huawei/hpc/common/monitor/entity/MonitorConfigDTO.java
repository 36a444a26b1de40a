/*
 * Holds the task groups and extended alert settings of a periodic monitoring configuration.
 */
package com.huawei.hpc.common.monitor.entity;

import java.util.List;

import lombok.Data;

/**
 * 周期性监控任务配置对象
 *
 */
@Data
public class MonitorConfigDTO {
    private List<GroupTaskDTO> groupTaskList;
    private List<ExtAlertInfoDTO> extAlertInfoList;
}
