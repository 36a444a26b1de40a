/*
 * Runs a group of configured jobs one after another in list order, under a group name used in
 * logs. setSubTasks stores the jobs and computes their names once. run then calls each job in
 * turn, so one job's failure does not stop the rest.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import com.huawei.hpc.monitor.agent.scheduled.IConfigurerJob;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * @Description: Group job implementation, and sequence execute the child jobs.
 */
public class SimpleGroupJob implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(SimpleGroupJob.class);

    private List<IConfigurerJob> subTasks;
    private List<String> subTaskNames;
    private String jobName;

    @Override
    public void run() {
        // A null or empty list only logs and returns.
        if (CollectionUtils.isEmpty(subTasks)) {
            log.info("No sub tasks in current group job -{}.", jobName);
            return;
        }
        for (IConfigurerJob subJob : subTasks) {
            try {
                subJob.run();
            } catch (Exception e) {
                log.error("An error occurs while execute sub job [{}] in group [{}]",
                        subJob.getJobName(),
                        jobName,
                        e);
            }
        }
    }

    /**
     * Names are computed when the list is set. For a null or empty list subTaskNames is not
     * assigned, so it keeps its previous value, or null if it was never set.
     */
    public void setSubTasks(List<IConfigurerJob> subTasks) {
        this.subTasks = subTasks;
        if (!CollectionUtils.isEmpty(subTasks)) {
            this.subTaskNames = subTasks.stream().map(IConfigurerJob::getJobName).collect(Collectors.toList());
        }
    }

    public List<IConfigurerJob> getSubTasks() {
        return subTasks;
    }

    public List<String> getSubTaskNames() {
        return subTaskNames;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }
}
