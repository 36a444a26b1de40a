package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import org.springframework.stereotype.Component;

@Component("gsCheckDbStatus")
public class GsCheckDbStatusJobImpl extends AbstractGsCheckJob {
    @Override
    protected String getSceneName() {
        // Scene name "dbStatus", used by AbstractGsCheckJob for this check.
        return "dbStatus";
    }
}
