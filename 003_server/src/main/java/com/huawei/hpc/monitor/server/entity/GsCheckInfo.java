/*
 * Plain data holder for one inspection or SQL-check alarm item; Lombok generates its accessors.
 */
package com.huawei.hpc.monitor.server.entity;

import lombok.Data;

/**
 * 巡检(gs_check)及SQL检查告警项
 */
@Data
public class GsCheckInfo {
    private String sceneName;
    private String itemName;
    private String status;
    private String description;
    private String summary;
}
