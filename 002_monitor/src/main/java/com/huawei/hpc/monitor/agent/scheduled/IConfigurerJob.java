/*
 * A runnable job that exposes its name, its latest result, externally supplied parameters and
 * removal of its meter.
 */
package com.huawei.hpc.monitor.agent.scheduled;

import java.util.Map;

public interface IConfigurerJob extends Runnable{
    String getJobName();
    Object getRealTimeResult();
    void setExternalParam(Map<String, Object> paramMap);
    void removeMeter();
}
