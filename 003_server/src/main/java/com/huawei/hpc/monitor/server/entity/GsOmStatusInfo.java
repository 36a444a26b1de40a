/*
 * Plain data holder for one database-status alarm item; Lombok generates its accessors, and one
 * extra getter joins status and description for display.
 */
package com.huawei.hpc.monitor.server.entity;

import lombok.Data;

import org.springframework.util.StringUtils;

/**
 * 数据库状态(gs_om)告警项
 */
@Data
public class GsOmStatusInfo {
    private String omItemType;
    private String status;
    private String description;
    private String summary;

    /**
     * 有状态时为"状态: 描述"，否则为描述
     */
    public String getStatusAndDescription() {
        // A null or empty status gives the description alone; status "Down" with description
        // "DB_2" gives "Down: DB_2".
        return StringUtils.hasLength(status) ? status + ": " + description : description;
    }
}
