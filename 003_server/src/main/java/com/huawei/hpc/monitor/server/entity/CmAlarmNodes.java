/*
 * Binds one alarm node record from JSON, mapping the componentname, datanodename, nodeHostName and
 * nodeHostIp keys onto serializable string fields with Lombok accessors.
 */
package com.huawei.hpc.monitor.server.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;

@Data
public class CmAlarmNodes implements Serializable {

    private static final long serialVersionUID = -1149668675497297010L;
    @JsonProperty("componentname")
    private String componentname;
    @JsonProperty("datanodename")
    private String datanodename;
    @JsonProperty("nodeHostName")
	private String nodeHostName;
    @JsonProperty("nodeHostIp")
	private String nodeHostIp;

  
}
