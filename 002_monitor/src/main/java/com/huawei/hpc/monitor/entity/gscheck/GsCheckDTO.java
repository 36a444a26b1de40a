/*
 * Each field is text, including result and time; Lombok generates the accessors.
 */
package com.huawei.hpc.monitor.entity.gscheck;

import lombok.Data;

/**
 * 飞检项结果
 */
@Data
public class GsCheckDTO {
    private String sceneName;
    private String itemName;
    private String description;
    private String errorMsg;
    private String data;
    private String result;
    private String time;
}
