/*
 * Lombok @Data generates the accessors, equals, hashCode and toString for this host and IP pair.
 */
package com.huawei.hpc.common.om;

import lombok.Data;

/**
 * 主机管理IP
 */
@Data
public class ManageIp {
    private String host;

    private String ip;
}
