/*
 * Binds one alarm node record from JSON like the sample below, mapping each listed key onto a
 * string field; Lombok supplies accessors, equals and hashCode, and the class is serializable.
 */
package com.huawei.hpc.monitor.server.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;

/**
 * "componentname":"e_hpcscheduler",
 * "datanodename":"scheduler01",
 * "instancename":"RES-scheduler01",
 * "filename":"datafile/log/GAUSSDB_RES_scheduler01.log",
 * "spacename":"rules/alert_gaussdb_rule",
 * "pagetype":"catalog",
 * "process":"gaussdb",
 * "peerhost":"203.0.113.1",
 * "peerport":"54636",
 * "databaserole ":"DN",
 * "tablespacename":"RES-scheduler01",
 * "alarmthreshold":"300",
 * "sessionid":"300",
 * "maxsessions":"300",
 * "nodename":"RES-scheduler01",
 * "ip":"203.0.113.1",
 * "jobid":"1",
 * "errormessage":"core dump"
 */
@Data
public class DnAlarmNodes implements Serializable {

    /**
     * A fixed version id keeps Java serialization compatible across recompiles while the field set
     * stays the same.
     */
    private static final long serialVersionUID = -1149668675497297010L;
    @JsonProperty("componentname")
    private String componentname;
    @JsonProperty("datanodename")
    private String datanodename;
    @JsonProperty("instancename")
    private String instancename;
    @JsonProperty("filename")
    private String filename;
    @JsonProperty("spacename")
    private String spacename;
    @JsonProperty("pagetype")
    private String pagetype;
    @JsonProperty("process")
    private String process;
    @JsonProperty("peerhost")
    private String peerhost;
    /**
     * Port, threshold, session and job values are held as text, matching the quoted strings in the
     * sample, so callers must parse them before numeric use.
     */
    @JsonProperty("peerport")
    private String peerport;
    /**
     * The key keeps the trailing space seen in the sample, so only input spelled with that space
     * fills this field, and serializing writes the spaced name back.
     */
    @JsonProperty("databaserole ")
    private String databaserole;
    @JsonProperty("tablespacename")
    private String tablespacename;
    @JsonProperty("alarmthreshold")
    private String alarmthreshold;
    @JsonProperty("sessionid")
    private String sessionid;
    @JsonProperty("maxsessions")
    private String maxsessions;
    @JsonProperty("nodename")
    private String nodename;
    @JsonProperty("ip")
    private String ip;
    @JsonProperty("jobid")
    private String jobid;
    @JsonProperty("errormessage")
    private String errormessage;

  
}
