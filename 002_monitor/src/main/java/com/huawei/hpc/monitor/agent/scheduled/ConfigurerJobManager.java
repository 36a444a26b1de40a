/*
 * Keeps a registry of task descriptors and runs the job beans that an injected map holds under
 * each task key, either on a cron schedule or once. register and initAllTask record the descriptor
 * in registeredTaskMap and pass it to doStartTask. doStartTask schedules the job with a trigger
 * that reads the descriptor's cron expression and stores the resulting ScheduledFuture in
 * scheduledFutureMap. isStart counts a key as running when its future exists and is not cancelled.
 * stop cancels the future but leaves it in the map, and unregister is what removes it. The lock
 * serializes start and registerOnce. stop, register and initAllTask use the concurrent maps
 * without taking it.
 */
package com.huawei.hpc.monitor.agent.scheduled;

import com.huawei.hpc.common.monitor.entity.ScheduledTaskDTO;
import com.huawei.hpc.monitor.agent.config.Constants;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 任务管理类
 *
 */
@Component
public class ConfigurerJobManager {

    private static final Logger log = LoggerFactory.getLogger(ConfigurerJobManager.class);

    /**
     * Makes the isStart check and the scheduling in start one step, so two callers cannot both see
     * a key as stopped and schedule it twice.
     */
    private ReentrantLock lock = new ReentrantLock();

    /* 任务线程池 */
    @Autowired
    private ThreadPoolTaskScheduler threadPoolTaskScheduler;

    /* 定义任务列表 */
    @Autowired
    @Qualifier("scheduledTaskJobMap")
    private Map<String, IConfigurerJob> scheduledTaskJobMap;

    /* 任务执行实例 */
    private Map<String, ScheduledFuture> scheduledFutureMap = new ConcurrentHashMap<String, ScheduledFuture>();

    /* 注册的定时任务 */
    private Map<String, ScheduledTaskDTO> registeredTaskMap = new ConcurrentHashMap<String, ScheduledTaskDTO>();

    /**
     * Returns the live map itself, so callers see later registrations and any change they make to
     * it affects start.
     */
    public Map<String, ScheduledTaskDTO> getRegisteredTasks() {
        return this.registeredTaskMap;
    }

    /**
     * 添加单次任务
     *
     * @param scheduledTask ScheduledTask
     * @return Boolean
     */
    public Boolean registerOnce(ScheduledTaskDTO scheduledTask) {
        lock.lock();
        log.info(">>>>>> 添加单次任务启动锁完毕");
        try {
            String taskKey = scheduledTask.getTaskKey();
            // The job is the same shared bean from the map that a cron schedule for this key runs,
            // so the parameters set below also reach that bean.
            IConfigurerJob scheduledTaskJob = scheduledTaskJobMap.get(taskKey);
            if (scheduledTaskJob == null) {
                log.error("任务[{}]不存在，请执行实现IConfigurerJob接口的任务。", scheduledTask.getTaskKey());
                return false;
            } else {
                log.info(">>>>>> 任务 [ {} ] ,cron={}, job={}",
                        scheduledTask.getTaskDesc(),
                        scheduledTask.getTaskCron(),
                        scheduledTaskJob.getJobName());

                /* 可以动态设置Job的一些参数 */
                Map<String, Object> extParams = new HashMap<>();
                extParams.put(Constants.PERIOD_TIME_KEY, scheduledTask.getPeriodTime());
                extParams.put(Constants.OUT_DIR_KEY, scheduledTask.getOutDir());
                scheduledTaskJob.setExternalParam(extParams);

                // Runs once about 100 ms from now. No future is stored, so stop and isStart never
                // see this run.
                threadPoolTaskScheduler.schedule(
                        scheduledTaskJob,
                        new Date(System.currentTimeMillis() + 100));
            }
        } finally {
            lock.unlock();
            log.info(">>>>>> 释放单次任务启动锁完毕");
        }
        return true;
    }

    /**
     * 注册任务
     *
     * @param scheduledTask ScheduledTask
     */
    public void register(ScheduledTaskDTO scheduledTask) {
        // The descriptor must be stored first because start refuses keys with no registered
        // descriptor. If the key is already running, start returns false and the new cron takes
        // effect only after restart.
        registeredTaskMap.put(scheduledTask.getTaskKey(), scheduledTask);
        start(scheduledTask.getTaskKey());
    }

    /**
     * 从调度器移除任务
     *
     * @param scheduledTask ScheduledTask
     */
    public void unregister(ScheduledTaskDTO scheduledTask) {
        String taskKey = scheduledTask.getTaskKey();
        registeredTaskMap.remove(taskKey);
        // stop only cancels. Removing the future here clears the key, and because the descriptor
        // is already gone, a later start for this key fails until it is registered again.
        boolean isStopped = stop(taskKey);
        if (isStopped) {
            scheduledFutureMap.remove(taskKey);
        }
    }

    /**
     * 启动任务
     *
     * @param taskKey 任务key
     * @return Boolean
     */
    public Boolean start(String taskKey) {
        log.info(">>>>>> 启动任务 {} 开始 >>>>>>", taskKey);
        lock.lock();
        log.info(">>>>>> 添加任务启动锁完毕");
        try {
            // Checks run in this order: already running, no job bean, no descriptor. Each returns
            // false without scheduling.
            if (this.isStart(taskKey)) {
                log.info(">>>>>> 当前任务已经启动，无需重复启动！");
                return false;
            }

            if (!scheduledTaskJobMap.containsKey(taskKey)) {
                log.info("任务不存在！");
                return false;
            }

            ScheduledTaskDTO scheduledTask = registeredTaskMap.get(taskKey);
            if (scheduledTask == null) {
                log.warn("Pleased register the task before starting it.");
                return false;
            }

            /* 按任务执行策略执行任务 */
            doStartTask(scheduledTask);
        } finally {
            lock.unlock();
            log.info(">>>>>> 释放任务启动锁完毕");
        }
        log.info(">>>>>> 启动任务 {} 结束 >>>>>>", taskKey);
        return true;
    }

    /**
     * 停止任务
     *
     * @param taskKey 任务名称
     * @return Boolean
     */
    public Boolean stop(String taskKey) {
        log.info(">>>>>> 进入停止任务 {}  >>>>>>", taskKey);
        // The result tells the caller whether a future existed, even if it was already cancelled.
        boolean taskStartFlag = scheduledFutureMap.containsKey(taskKey);
        log.info(">>>>>> 当前任务实例是否存在 {}", taskStartFlag);
        if (taskStartFlag) {
            ScheduledFuture scheduledFuture = scheduledFutureMap.get(taskKey);
            // Passing true interrupts an execution that is running. The cancelled future stays
            // mapped, so isStart then reports false and start may schedule again.
            scheduledFuture.cancel(true);
        }
        log.info(">>>>>> 结束停止任务 {}  >>>>>>", taskKey);
        return taskStartFlag;
    }

    /**
     * 重启任务
     *
     * @param taskKey 任务名称
     * @return Boolean
     */
    public Boolean restart(String taskKey) {
        log.info(">>>>>> 进入重启任务 {}  >>>>>>", taskKey);
        // stop's result is ignored. start rereads the descriptor, so a cron expression changed
        // through register is applied here.
        this.stop(taskKey);
        return this.start(taskKey);
    }

    /**
     * 初始化所有任务
     *
     * @param scheduledTaskDtoList List<ScheduledTask>
     */
    public void initAllTask(List<ScheduledTaskDTO> scheduledTaskDtoList) {
        log.info("程序启动 ==> 初始化所有任务开始 ！size={}", scheduledTaskDtoList.size());
        if (CollectionUtils.isEmpty(scheduledTaskDtoList)) {
            return;
        }
        for (ScheduledTaskDTO scheduledTask : scheduledTaskDtoList) {
            String taskKey = scheduledTask.getTaskKey();
            // Every descriptor is recorded, but a key that is already running keeps its current
            // schedule. A key with no job bean is only logged by doStartTask.
            registeredTaskMap.put(taskKey, scheduledTask);
            if (isStart(taskKey)) {
                continue;
            }
            this.doStartTask(scheduledTask);
        }
        log.info("程序启动 ==> 初始化所有任务结束 ！size={}", scheduledTaskDtoList.size());
    }

    /**
     * 更新任务的外部参数
     *
     * @param scheduledTask 定时任务对象
     */
    public void updateJobExternalParams(ScheduledTaskDTO scheduledTask) {
        // Only a non-blank first query parameter is pushed to the job, and a task key with no job
        // bean is silently ignored.
        if (StringUtils.isNotBlank(scheduledTask.getQueryParam1())) {
            IConfigurerJob scheduledTaskJob = scheduledTaskJobMap.get(scheduledTask.getTaskKey());
            if (scheduledTaskJob != null) {
                /* 可以动态设置Job的一些参数 */
                Map<String, Object> extMap = new HashMap<>();
                extMap.put(Constants.QUERY_PARAM1_KEY, scheduledTask.getQueryParam1());
                scheduledTaskJob.setExternalParam(extMap);
            }
        }
    }

    /**
     * 执行任务
     *
     * @param scheduledTask ScheduledTask
     */
    private void doStartTask(ScheduledTaskDTO scheduledTask) {
        String taskKey = scheduledTask.getTaskKey();
        String taskCron = scheduledTask.getTaskCron();
        IConfigurerJob scheduledTaskJob = scheduledTaskJobMap.get(taskKey);
        if (scheduledTaskJob == null) {
            log.info(">>>>>> 任务 [ {} ] ,cron={}, job=null, 任务未定义，无法执行", scheduledTask.getTaskDesc(), taskCron);
        } else {
            log.info(">>>>>> 任务 [ {} ] ,cron={}, job={}", scheduledTask.getTaskDesc(), taskCron, scheduledTaskJob.getJobName());

            /* 按任务执行规则设置 */
            ScheduledFuture scheduledFuture = threadPoolTaskScheduler.schedule(scheduledTaskJob, new Trigger() {
                @Override
                public Date nextExecutionTime(TriggerContext triggerContext) {
                    // A CronTrigger is built from the expression captured when scheduling began,
                    // each time the scheduler asks for the next run. An invalid expression
                    // therefore throws when the trigger is evaluated.
                    CronTrigger cronTrigger = new CronTrigger(taskCron);
                    return cronTrigger.nextExecutionTime(triggerContext);
                }
            });
            // Replaces any earlier future for the key, such as a cancelled one left by stop.
            scheduledFutureMap.put(taskKey, scheduledFuture);
        }
    }

    /**
     * 判断任务是否启动
     *
     * @param taskKey String
     * @return Boolean
     */
    private Boolean isStart(String taskKey) {
        // For example, after stop a key still maps to a future, but isCancelled is true, so this
        // returns false. A key that was never started has no entry.
        if (scheduledFutureMap.containsKey(taskKey) && (!scheduledFutureMap.get(taskKey).isCancelled())) {
            return true;
        } else {
            return false;
        }
    }
}
