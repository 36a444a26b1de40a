/*
 * Jackson-bound holder with Lombok accessors; three fields read the keys HOST, FloatIP and
 * ManageFloatIP.
 */
package com.huawei.hpc.common.om;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

import java.io.Serializable;

@Data
public class FloatIp implements Serializable {
    private static final long serialVersionUID = -1149668675497297011L;
    @JsonProperty(value = "HOST")
    private String host;

    @JsonProperty(value = "FloatIP")
    private String floatIp;

    private String nodeLabel;

    private String nodeValue;

    @JsonProperty(value = "ManageFloatIP")
    private String manageFloatIp;

}
