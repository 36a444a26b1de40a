package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import org.springframework.stereotype.Component;

@Component("gsCheckCluster")
public class GsCheckClusterJobImpl extends AbstractGsCheckJob {
    @Override
    protected String getSceneName() {
        // Scene name "cluster", used by AbstractGsCheckJob for this check.
        return "cluster";
    }
}
