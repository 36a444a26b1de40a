/*
 * Binds the shared AbstractGsCheckJob logic to SCENE_OS under the bean name gsCheckOs.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import org.springframework.stereotype.Component;

@Component("gsCheckOs")
public class GsCheckOsJobImpl extends AbstractGsCheckJob {

    @Override
    protected String getSceneName() {
        return SCENE_OS;
    }
}
