/*
 * Adds a list of sub-tasks to a task group; equals and hashCode compare only that list, not the
 * inherited group fields.
 */
package com.huawei.hpc.common.monitor.entity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 任务组DTO
 *
 **/
@Data
@EqualsAndHashCode(callSuper = false)
public class GroupTaskDTO extends ScheduledGroupDTO {
    private List<SubTaskDTO> taskList;
}
