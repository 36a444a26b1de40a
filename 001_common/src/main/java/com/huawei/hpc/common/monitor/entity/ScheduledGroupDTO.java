/*
 * Describes a task group by name, description and schedule; the primitive enabled flag defaults to
 * false when unset.
 */
package com.huawei.hpc.common.monitor.entity;

import lombok.Data;

/**
 * 任务组DTO
 *
 **/
@Data
public class ScheduledGroupDTO {
    private String groupName;
    private String groupDesc;
    private String groupCron;
    private boolean enabled;
}
