/*
 * Carries one scheduled task's settings; Lombok @Data generates accessors, equals, hashCode and
 * toString.
 */
package com.huawei.hpc.common.monitor.entity;

import lombok.Data;

@Data
public class ScheduledTaskDTO {

    private String taskGroup;
    private String taskKey;
    private String taskDesc;
    private String taskCron;
    private Integer periodTime;
    private String outDir;

    private Integer initStartFlag;
    private String queryParam1;

    /**
     * Primitive, so it defaults to false when unset.
     */
    private boolean startFlag;
    private boolean enabled;

}
