package com.huawei.hpc.monitor.server.config;

import com.huawei.hpc.common.config.ApplicationContextHolder;

/**
 * 静态获取Spring上下文中的Bean，见ApplicationContextHolder。
 */
public class ApplicationContextHelper extends ApplicationContextHolder {
}
