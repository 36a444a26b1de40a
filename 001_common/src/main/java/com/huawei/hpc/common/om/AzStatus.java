/*
 * Maps a JSON record with the keys AZ, Priority, STATUS and REGION onto four String fields through
 * Jackson, and prints them in toString. Each field and setter carries @JsonProperty so that
 * Jackson binds these exact keys; without it, Jackson would expect lowercase names such as az
 * taken from the setters.
 */
package com.huawei.hpc.common.om;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class AzStatus implements Serializable {
    /**
     * A fixed value lets Java serialization keep accepting stored objects after compatible changes
     * to the class.
     */
    private static final long serialVersionUID = -1149668675497297010L;
    @JsonProperty(value = "AZ")
    private String az;

    @JsonProperty(value = "Priority")
    private String priority;

    @JsonProperty(value = "STATUS")
    private String status;

    @JsonProperty(value = "REGION")
    private String region;

    @Override
    public String toString() {
        // %s prints a null field as the text null, so with az "A1" set and the rest null this
        // gives {az:A1   priority:null   status:null   region:null}.
        return "{" + "az:" + String.format("%s", this.az) + "   priority:" + String.format("%s", this.priority) + "   status:" + String.format("%s", this.status) + "   region:" + String.format("%s", this.region) + '}';
    }

    @JsonProperty(value = "AZ")
    public void setAz(String az) {
        this.az = az;
    }

    @JsonProperty(value = "Priority")
    public void setPriority(String priority) {
        this.priority = priority;
    }

    @JsonProperty(value = "STATUS")
    public void setStatus(String status) {
        this.status = status;
    }

    @JsonProperty(value = "REGION")
    public void setRegion(String region) {
        this.region = region;
    }

    public String getAz() {
        return this.az;
    }

    public String getPriority() {
        return this.priority;
    }

    public String getStatus() {
        return this.status;
    }

    public String getRegion() {
        return this.region;
    }

    /**
     * Jackson uses this no-argument constructor to create the object before it calls the setters.
     */
    public AzStatus() {
    }
}
