package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import org.springframework.stereotype.Component;

@Component("gsCheckDbInst")
public class GsCheckDbInstJobImpl extends AbstractGsCheckJob {
    @Override
    protected String getSceneName() {
        // Scene name "dbInst", used by AbstractGsCheckJob for this check.
        return "dbInst";
    }
}
