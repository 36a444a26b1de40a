package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import org.springframework.stereotype.Component;

@Component("gsCheckInstStatus")
public class GsCheckInstStatusJobImpl extends AbstractGsCheckJob {
    @Override
    protected String getSceneName() {
        // Scene name "instStatus", used by AbstractGsCheckJob for this check.
        return "instStatus";
    }
}
