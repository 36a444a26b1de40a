/*
 * Lombok generates the accessors; the time is kept as plain text, not as a parsed date.
 */
package com.huawei.hpc.common.om;

import lombok.Data;

/**
 * 最近一次查询的时间和主机名
 */
@Data
public class QueryActionInfo {
    private String time;

    private String hostName;
}
