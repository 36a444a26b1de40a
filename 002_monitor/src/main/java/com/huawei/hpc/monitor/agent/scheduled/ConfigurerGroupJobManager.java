/*
 * Runs groups of jobs on the shared ThreadPoolTaskScheduler, each group keyed by its group name. A
 * registered GroupTaskDTO goes into registeredTaskMap. It is then turned into a SimpleGroupJob
 * holding its enabled sub-jobs, looked up by task key in scheduledTaskJobMap, and scheduled on its
 * cron. The resulting future and group job are kept under the same key. stop cancels the future
 * but leaves it mapped, and isStart treats a cancelled future as not started, so a later start
 * reschedules. updateJobExternalParams changes the shared job beans' parameters and the live
 * group's sub-job list without rescheduling. registerOnce and start hold one lock, while stop,
 * initAllTask and updateJobExternalParams do not.
 */
package com.huawei.hpc.monitor.agent.scheduled;

import com.huawei.hpc.common.monitor.entity.GroupTaskDTO;
import com.huawei.hpc.common.monitor.entity.SubTaskDTO;
import com.huawei.hpc.monitor.agent.config.Constants;
import com.huawei.hpc.monitor.agent.scheduled.job.impl.SimpleGroupJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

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

@Component
public class ConfigurerGroupJobManager {
    private static final Logger log = LoggerFactory.getLogger(ConfigurerGroupJobManager.class);
    private ReentrantLock lock = new ReentrantLock();

    /**
     * 定时任务调度池
     */
    @Autowired
    private ThreadPoolTaskScheduler threadPoolTaskScheduler;
    /**
     * Task key to job bean. One bean instance serves every group that names its key, so
     * setExternalParam on it affects all of them.
     */
    @Autowired
    @Qualifier("scheduledTaskJobMap")
    private Map<String, IConfigurerJob> scheduledTaskJobMap;

    /**
     * 存放已启动任务的ScheduledFuture的map
     */
    private Map<String, ScheduledFuture> scheduledFutureMap = new ConcurrentHashMap<>();

    /**
     * 注册任务集合
     */
    private Map<String, GroupTaskDTO> registeredTaskMap = new ConcurrentHashMap<>();

    /**
     * 存放已启动的SimpleGroupJob类型任务的map
     */
    private Map<String, SimpleGroupJob> scheduledGroupJobMap = new ConcurrentHashMap<>();

    /**
     * Returns the live map, not a copy, so callers see and make changes directly.
     */
    public Map<String, GroupTaskDTO> getRegisteredGroupTasks() {
        return registeredTaskMap;
    }

    /**
     * Validates and schedules sub-tasks in list order. At the first unknown key it returns false,
     * but sub-tasks before it are already scheduled. A null or empty task list returns true with
     * nothing run. Each job's external params are replaced by a map holding only the period, or an
     * empty map.
     */
    public Boolean registerOnce(GroupTaskDTO groupTaskDto) {
        lock.lock();
        log.info(">>>>>> 添加单次任务启动锁完毕");
        try {
            // 检查是否存在执行任务
            List<SubTaskDTO> subTaskDtos = groupTaskDto.getTaskList();
            if (!CollectionUtils.isEmpty(subTaskDtos)) {
                for (SubTaskDTO subTaskDto : subTaskDtos) {
                    String taskKey = subTaskDto.getTaskKey();
                    IConfigurerJob scheduledTaskJob = scheduledTaskJobMap.get(taskKey);
                    if (scheduledTaskJob == null) {
                        log.error("任务[{}]不存在，请执行实现IConfigurerJob接口的任务。", subTaskDto.getTaskKey());
                        return false;
                    }
                    log.info(">>>>>> 任务 [ {} ] ,job={}", subTaskDto.getTaskDesc(), scheduledTaskJob.getJobName());
                    Map<String, Object> extParams = new HashMap<>();
                    // isNumeric accepts only digits, so "-5" or "1.5" set no period. A digit
                    // string beyond int range makes parseInt throw out of the method after the
                    // lock is released.
                    if (StringUtils.isNumeric(subTaskDto.getQueryParam1())) {
                        extParams.put(Constants.PERIOD_TIME_KEY, Integer.parseInt(subTaskDto.getQueryParam1()));
                    }
                    scheduledTaskJob.setExternalParam(extParams);
                    // One-time run about 100 ms from now, separate from any cron schedule of the
                    // same bean.
                    threadPoolTaskScheduler.schedule(scheduledTaskJob, new Date(System.currentTimeMillis() + 100));
                }
            }
        } finally {
            lock.unlock();
            log.info(">>>>>> 释放单次任务启动锁完毕");
        }
        return true;
    }

    /**
     * A second register under the same group name replaces the stored DTO. start returns false if
     * the group is already running, so a new cron takes effect only after restart.
     */
    public void register(GroupTaskDTO scheduledTask) {
        registeredTaskMap.put(scheduledTask.getGroupName(), scheduledTask);
        start(scheduledTask.getGroupName());
    }

    /**
     * Map entries are dropped only when a future had been recorded. The DTO is removed either way.
     */
    public void unregister(GroupTaskDTO scheduledTask) {
        String taskKey = scheduledTask.getGroupName();
        registeredTaskMap.remove(taskKey);
        boolean isStopped = stop(taskKey);
        if (isStopped) {
            scheduledFutureMap.remove(taskKey);
            scheduledGroupJobMap.remove(taskKey);
        }
    }

    /**
     * 根据任务Key启动已注册的任务，启动过程加锁。
     */
    public Boolean start(String taskKey) {
        log.info(">>>>>> 启动任务 {} 开始 >>>>>>", taskKey);
        lock.lock();
        log.info(">>>>>> 添加任务启动锁完毕");
        try {
            // 根据任务Key判断定时任务列表中是否有正在执行的任务
            if (isStart(taskKey)) {
                log.info(">>>>>> 当前任务已经启动，无需重复启动！");
                return false;
            }
            GroupTaskDTO scheduledTask = registeredTaskMap.get(taskKey);
            if (scheduledTask == null) {
                log.warn("Pleased register the task before starting it.");
                return false;
            }
            // Runs under the lock, so two concurrent starts of one key cannot both schedule.
            doStartTask(scheduledTask);
        } finally {
            lock.unlock();
            log.info(">>>>>> 释放任务启动锁完毕");
        }
        log.info(">>>>>> 启动任务 {} 结束 >>>>>>", taskKey);
        return true;
    }

    /**
     * cancel(true) also interrupts a run in progress. The result says whether a future was
     * recorded, even one already cancelled, and the entry is left in the map for isStart to see as
     * cancelled.
     */
    public Boolean stop(String taskKey) {
        log.info(">>>>>> 进入停止任务 {}  >>>>>>", taskKey);
        boolean taskStartFlag = scheduledFutureMap.containsKey(taskKey);
        log.info(">>>>>> 当前任务实例是否存在 {}", taskStartFlag);
        if (taskStartFlag) {
            ScheduledFuture scheduledFuture = scheduledFutureMap.get(taskKey);
            scheduledFuture.cancel(true);
        }
        log.info(">>>>>> 结束停止任务 {}  >>>>>>", taskKey);
        return taskStartFlag;
    }

    public Boolean restart(String taskKey) {
        log.info(">>>>>> 进入重启任务 {}  >>>>>>", taskKey);
        stop(taskKey);
        // The future is now cancelled, so start passes isStart and schedules anew from the
        // currently registered DTO, replacing both map entries.
        return start(taskKey);
    }

    /**
     * Registers every DTO, overwriting same-named ones, and starts those without a live future.
     */
    public void initAllTask(List<GroupTaskDTO> groupTaskDtoList) {
        log.info("程序启动 ==> 初始化所有任务开始 ！size={}", groupTaskDtoList == null ? 0 : groupTaskDtoList.size());
        if (CollectionUtils.isEmpty(groupTaskDtoList)) {
            return;
        }
        for (GroupTaskDTO scheduledTask : groupTaskDtoList) {
            String taskKey = scheduledTask.getGroupName();
            registeredTaskMap.put(taskKey, scheduledTask);
            if (isStart(taskKey)) {
                continue;
            }
            doStartTask(scheduledTask);
        }
        log.info("程序启动 ==> 初始化所有任务结束 ！size={}", groupTaskDtoList.size());
    }

    public void updateJobExternalParams(GroupTaskDTO scheduledTask) {
        List<SubTaskDTO> subTaskDtos = scheduledTask.getTaskList();
        List<SubTaskDTO> subEnabledTaskDtos = Collections.emptyList();
        // 筛选出启用的任务
        if (!CollectionUtils.isEmpty(subTaskDtos)) {
            // Disabled sub-tasks are removed from the passed DTO itself, which keeps only the
            // enabled ones.
            subEnabledTaskDtos = subTaskDtos.stream()
                    .filter(item -> item.isEnabled())
                    .collect(Collectors.toList());
            scheduledTask.setTaskList(subEnabledTaskDtos);
        }
        if (!CollectionUtils.isEmpty(subEnabledTaskDtos)) {
            // Computed once per group, from that group's cron.
            int periodVal = getPeriodMinutesValFromCron(scheduledTask.getGroupCron());

            for (SubTaskDTO subTaskDto : subEnabledTaskDtos) {
                // 更新任务对象的外部参数
                updateJobExternalParams(subTaskDto, periodVal);
            }
        }
        // 更新本地已存在的任务对象的相关信息
        GroupTaskDTO oldScheduledTask = getRegisteredGroupTasks().get(scheduledTask.getGroupName());
        if (oldScheduledTask != null) {
            // The stored DTO takes the filtered list, so getAvailableSubTasks below sees only
            // enabled entries.
            oldScheduledTask.setTaskList(subEnabledTaskDtos);
        }

        // 更新实际执行任务对象相关信息
        SimpleGroupJob scheduledGroupJob = scheduledGroupJobMap.get(scheduledTask.getGroupName());
        if (scheduledGroupJob != null) {
            scheduledGroupJob.setSubTasks(getAvailableSubTasks(oldScheduledTask));
        }
    }

    /**
     * Replaces the bean's whole parameter map. Here the period is a String, whereas registerOnce
     * stores an Integer.
     */
    private void updateJobExternalParams(SubTaskDTO scheduledTask, int periodVal) {
        IConfigurerJob scheduledTaskJob = scheduledTaskJobMap.get(scheduledTask.getTaskKey());
        if (scheduledTaskJob != null) {
            Map<String, Object> extMap = new HashMap<>();
            extMap.put(Constants.QUERY_PARAM1_KEY, scheduledTask.getQueryParam1());
            if (periodVal > -1 ) {
                extMap.put(Constants.PERIOD_TIME_KEY, String.valueOf(periodVal));
            }
            scheduledTaskJob.setExternalParam(extMap);
        }
    }

    /**
     * 从cron表达式中取出分钟或小时字段的间隔值并换算为分钟，取不到时返回-1。
     */
    private int getPeriodMinutesValFromCron(String cronStr) {
        // cronStr must be non-null, as split is outside the try. Splitting on single spaces means
        // a double space adds an empty field and shifts the indices.
        String[] cronStrArr = cronStr.split(" ");
        int val =  -1;
        try {
            String valStr = null;
            int inx = 0;
            for (int i = 0; i < cronStrArr.length; i++) {
                int pos = cronStrArr[i].indexOf("/");
                // Takes the first field with a slash followed by at least one character, so "5/"
                // is skipped.
                if (pos > -1 && pos < cronStrArr[i].length() - 1) {
                    valStr = cronStrArr[i].substring(pos + 1);
                    inx = i;
                    break;
                }
            }
            // For example, "0 0/5 * * * ?" has its slash in field 1, giving 5. "0 0 0/2 * * ?" has
            // it in field 2, giving 2 * 60 = 120. A slash only in field 0, or in no field, leaves
            // inx at 0 and returns -1, as does a non-numeric value caught below.
            if (inx == 1) {
                val = Integer.parseInt(valStr);
            } else if (inx == 2) {
                val = Integer.parseInt(valStr) * 60;

            }
        } catch (Exception e) {
            // ignore this exception
        }
        return val;
    }

    private void doStartTask(GroupTaskDTO scheduledTask) {
        String groupTaskKey = scheduledTask.getGroupName();
        String groupTaskCron = scheduledTask.getGroupCron();
        SimpleGroupJob groupJob = buildSimpleGroupJob(scheduledTask);
        log.info(">>>>>> 任务 [ {} ] ,cron={}, subjobs={}", scheduledTask.getGroupDesc(), groupTaskCron, groupJob.getSubTaskNames());

        // The cron string is captured when the group starts, and a new CronTrigger is built for
        // each next-time call. An invalid expression makes CronTrigger throw
        // IllegalArgumentException.
        ScheduledFuture scheduledFuture = threadPoolTaskScheduler.schedule(groupJob,
                new Trigger() {
                    @Override
                    public Date nextExecutionTime(TriggerContext triggerContext) {
                        CronTrigger cronTrigger = new CronTrigger(groupTaskCron);
                        return cronTrigger.nextExecutionTime(triggerContext);
                    }
                }
                );
        // Replaces any earlier future and job under this key without cancelling the earlier
        // future.
        scheduledFutureMap.put(groupTaskKey, scheduledFuture);
        scheduledGroupJobMap.put(groupTaskKey, groupJob);
    }

    private SimpleGroupJob buildSimpleGroupJob(GroupTaskDTO scheduledTask) {
        SimpleGroupJob simpleGroupJob = new SimpleGroupJob();
        List<IConfigurerJob> subTasks = getAvailableSubTasks(scheduledTask);
        simpleGroupJob.setSubTasks(subTasks);
        return simpleGroupJob;
    }

    /**
     * Skips disabled entries and keys with no job bean, logging each. A null or empty list gives
     * an empty list.
     */
    private List<IConfigurerJob> getAvailableSubTasks(GroupTaskDTO scheduledTask) {
        List<IConfigurerJob> subTasks = new ArrayList<>();
        if (!CollectionUtils.isEmpty(scheduledTask.getTaskList())) {
            for (SubTaskDTO subTaskDto : scheduledTask.getTaskList()) {
                if (!subTaskDto.isEnabled()) {
                    log.info(">>>>>> Subtask [ {},{} ] ,Group={}, 任务未开启，不需要执行", subTaskDto.getTaskKey(), subTaskDto.getTaskDesc(), subTaskDto.getTaskGroup());
                    continue;
                }
                IConfigurerJob validTaskJob = scheduledTaskJobMap.get(subTaskDto.getTaskKey());
                if (validTaskJob == null) {
                    log.info(">>>>>> Subtask [ {},{} ] ,Group={}, job=null, 任务未定义，无法执行", subTaskDto.getTaskKey(), subTaskDto.getTaskDesc(),subTaskDto.getTaskGroup());
                    continue;
                }
                subTasks.add(validTaskJob);
            }
        }
        return subTasks;
    }

    /**
     * A future that exists but has been cancelled counts as not started.
     */
    private Boolean isStart(String taskKey) {
        // 根据任务Key判断定时任务列表中是否有正在执行的任务
        if (scheduledFutureMap.containsKey(taskKey) && !scheduledFutureMap.get(taskKey).isCancelled()) {
            return true;
        }
        return false;
    }
}
