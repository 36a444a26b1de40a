/*
 * Registers, under the bean name defaultCmdJob, a job with no command. cmd() and executeCmd() both
 * return null, and parseResult hands back whatever list it is given, unchanged.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("defaultCmdJob")
public class DefaultSimpleCmdJob extends AbstractCmdJob {
    /**
     * 默认任务的名称
     */
    @Override
    public String getJobName() {
        return "Default";
    }

    /**
     * 执行的命令
     */
    @Override
    public String cmd() {
        return null;
    }

    /**
     * 执行命令
     *
     * @return null
     */
    @Override
    protected List<String> executeCmd() {
        return null;
    }

    /**
     * 解析执行的结果
     *
     * @param cmdResult 执行命令的结果
     * @return 原样返回执行命令的结果
     */
    @Override
    protected Object parseResult(List<String> cmdResult) {
        return cmdResult;
    }
}
