/*
 * Holds the status of one cluster instance, bound to JSON keys such as INSTANCE, ID, PORT, ROLE,
 * STATUS, HOST and DataDir through Jackson annotations on both the fields and the setters, with
 * Lombok generating only getters. Null fields are omitted when the object is written as JSON.
 * toString prints a short form when port and dataDir are both null and a full form otherwise.
 */
package com.huawei.hpc.common.om;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InstanceStatus {
    /**
     * szERR
     * szOM
     * szOM mgr
     * szCCS
     * cn501
     * cn001
     * cn002
     * cm001
     * cm002
     * E1
     * D1
     * D2
     */
    @JsonProperty("INSTANCE")
    private String instanceName;
    @JsonProperty("ID")
    private Integer instanceId;
    @JsonProperty("PORT")
    private Integer port;
    /**
     * PRIMARY
     * STANDBY
     */
    @JsonProperty("ROLE")
    private String role;
    /**
     * Down
     * Normal
     * Down/Abnormal
     * Normal/Abnormal
     */
    @JsonProperty("STATUS")
    private String STATUS;
    @JsonProperty("HOST")
    private String host;
    @JsonProperty("DataDir")
    private String dataDir;
    @JsonProperty("instanceType") //["Manager","Components","DB"]
    private String instanceType;

    @Override
    public String toString() {
        // The short form leaves out port and dataDir and prints an empty role as two spaces rather
        // than nothing. String.format("%s", null) yields "null", so any other unset field prints
        // as the word null, e.g. "{instanceName:cn001   instanceId:null   ...}".
        if (this.port == null && this.dataDir == null) {
            return "{" +
                    "instanceName:" + String.format("%s", this.instanceName) +
                    "   instanceId:" + String.format("%s", this.instanceId) +
                    "   role:" + String.format("%s", "".equals(role) ? "  " : this.role) +
                    "   status:" + String.format("%s", this.STATUS) +
                    "   host:" + String.format("%s", this.host) +
                    "   instanceType:" + String.format("%s", this.instanceType) +
                    '}';
        } else {
            // Reached when at least one of port or dataDir is set. Both are printed, so the unset
            // one shows as "null", and role is printed as is, even when empty.
            return "{" +
                    "instanceName:" + String.format("%s", this.instanceName) +
                    "   instanceId:" + String.format("%s", this.instanceId) +
                    "   port:" + String.format("%s", this.port) +
                    "   role:" + String.format("%s", this.role) +
                    "   status:" + String.format("%s", this.STATUS) +
                    "   host:" + String.format("%s", this.host) +
                    "   dataDir:" + String.format("%s", this.dataDir) +
                    "   instanceType:" + String.format("%s", this.instanceType) +
                    '}';
        }
    }

    /**
     * Each setter repeats its field's JSON key, so Jackson fills the field through the setter
     * during deserialization under the same name it uses for output.
     */
    @JsonProperty("INSTANCE")
    public void setInstanceName(final String instanceName) {
        this.instanceName = instanceName;
    }

    @JsonProperty("ID")
    public void setInstanceId(final Integer instanceId) {
        this.instanceId = instanceId;
    }

    @JsonProperty("PORT")
    public void setPort(final Integer port) {
        this.port = port;
    }

    @JsonProperty("ROLE")
    public void setRole(final String role) {
        this.role = role;
    }

    @JsonProperty("STATUS")
    public void setSTATUS(final String STATUS) {
        this.STATUS = STATUS;
    }

    @JsonProperty("HOST")
    public void setHost(final String host) {
        this.host = host;
    }

    @JsonProperty("DataDir")
    public void setDataDir(final String dataDir) {
        this.dataDir = dataDir;
    }
    @JsonProperty("instanceType") //["Manager","Components","DB"]
    public void setInstanceType(final String instanceType) {
        this.instanceType = instanceType;
    }
}
