/*
 * Carries one collected GaussDB result through the Spring application event bus. The data type and
 * scene name decide how a listener handles it, the target IP says which host it came from, and
 * data holds the untyped payload.
 */
package com.huawei.hpc.monitor.server.event;

import org.springframework.context.ApplicationEvent;

/**
 * GaussDB 总事件
 */
public class GaussDBEvent extends ApplicationEvent {

    private String dataType;
    private String sceneName;
    private String targetIp;
    private Object data;

    public GaussDBEvent(Object source, String dataType, String sceneName, String targetIp, Object targetData) {
        super(source);
        this.dataType = dataType;
        this.sceneName = sceneName;
        this.targetIp = targetIp;
        this.data = targetData;
    }

    public Object getData() {
        return data;
    }

    public String getDataType() {
        return dataType;
    }

    public String getSceneName() {
        return sceneName;
    }

    public String getTargetIp() {
        return targetIp;
    }
}
