/*
 * Jackson binding for a JSON record with the keys AZ, HOST, STATUS and IP, held as four String
 * fields with getters, annotated setters and a toString. The annotations on the setters repeat
 * those on the fields, so both name the same uppercase key.
 */
package com.huawei.hpc.common.om;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HostStatus {
    @JsonProperty(value = "AZ")
    private String az;

    @JsonProperty(value = "HOST")
    private String host;

    @JsonProperty(value = "STATUS")
    private String status;

    @JsonProperty(value = "IP")
    private String ip;

    @Override
    public String toString() {
        // Unset fields print as null; for example, with only host "n1" set this gives {az:null
        // host:n1   status:null   ip:null}.
        return "{" + "az:" + String.format("%s", this.az) + "   host:" + String.format("%s", this.host) + "   status:" + String.format("%s", this.status) + "   ip:" + String.format("%s", this.ip) + '}';
    }

    @JsonProperty(value = "AZ")
    public void setAz(String az) {
        this.az = az;
    }

    @JsonProperty(value = "HOST")
    public void setHost(String host) {
        this.host = host;
    }

    @JsonProperty(value = "STATUS")
    public void setStatus(String status) {
        this.status = status;
    }

    @JsonProperty(value = "IP")
    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getAz() {
        return this.az;
    }

    public String getHost() {
        return this.host;
    }

    public String getStatus() {
        return this.status;
    }

    public String getIp() {
        return this.ip;
    }

    /**
     * Jackson needs this no-argument constructor to build the object before it fills in the
     * fields.
     */
    public HostStatus() {
    }
}
