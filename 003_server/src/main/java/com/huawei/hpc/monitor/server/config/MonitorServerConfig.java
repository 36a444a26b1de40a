package com.huawei.hpc.monitor.server.config;

/**
 * 监控配置项
 */
public class MonitorServerConfig {
}
