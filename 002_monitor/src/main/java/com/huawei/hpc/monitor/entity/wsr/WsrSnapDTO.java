/*
 * Holds a snapshot's ID and time as strings, with Lombok-generated accessors, equality and
 * toString.
 */
package com.huawei.hpc.monitor.entity.wsr;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class WsrSnapDTO {
    private String snapIdStr;
    private String snapTimeStr;
}
