/*
 * Plain Lombok data holder for one alarm record: its time, id, name, type, server, content, IP and
 * status strings.
 */
package com.huawei.hpc.monitor.server.entity;

import lombok.Data;

@Data
public class AlarmInfo {
    private String alarm_time;
    private String alarm_id;
    private String alarm_name;
    private String alarm_type;
    private String alarm_server;
    private String alarm_content;
    private String alarm_ip;
    private String status;
}
