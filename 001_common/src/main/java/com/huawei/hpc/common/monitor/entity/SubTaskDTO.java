/*
 * Data holder whose accessors, equals, hashCode and toString come from Lombok @Data.
 */
package com.huawei.hpc.common.monitor.entity;

import lombok.Data;

@Data
public class SubTaskDTO {

    private String taskGroup;
    private String taskKey;
    private String taskDesc;
    private String queryParam1;

    private boolean enabled;

}
