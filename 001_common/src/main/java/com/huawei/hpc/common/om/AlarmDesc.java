/*
 * Holds six alarm text fields; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.huawei.hpc.common.om;

import lombok.Data;

@Data
public class AlarmDesc {

    private String alarmId;
    private String alarmName;
    private String alarmMeans;
    private String alarmPrinciple;
    private String alarmHandle;
    private String alarmSwitch;

}
