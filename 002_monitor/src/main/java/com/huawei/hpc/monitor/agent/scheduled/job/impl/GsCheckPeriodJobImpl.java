/*
 * Binds the shared AbstractGsCheckJob logic to SCENE_PERIOD under the bean name gsCheckPeriod.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import org.springframework.stereotype.Component;

@Component("gsCheckPeriod")
public class GsCheckPeriodJobImpl extends AbstractGsCheckJob {

    @Override
    protected String getSceneName() {
        return SCENE_PERIOD;
    }
}
