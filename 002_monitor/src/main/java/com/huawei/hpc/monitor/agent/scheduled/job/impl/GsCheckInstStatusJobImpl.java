/*
 * Binds the shared AbstractGsCheckJob logic to SCENE_INSTSTATUS under the bean name
 * Constants.JOB_GSCHECK_INSTSTATUS.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import com.huawei.hpc.monitor.agent.config.Constants;

import org.springframework.stereotype.Component;

@Component(Constants.JOB_GSCHECK_INSTSTATUS)
public class GsCheckInstStatusJobImpl extends AbstractGsCheckJob {
    @Override
    protected String getSceneName() {
        return SCENE_INSTSTATUS;
    }
}
