/*
 * Pulls the monitor configuration from the server on a fixed rate and reconciles it with the group
 * tasks held by the group job manager. Each run first refreshes this agent's host facts: host
 * name, address, database role, access users, switch-off tasks and excluded check items. It then
 * takes the group tasks from the server response, or from a local file cached from an earlier
 * pull, or from the built-in defaults. Switch-off rules are applied to each group before it is
 * registered, unregistered or rescheduled, and groups that are no longer listed are unregistered.
 * Sub-task keys found disabled along the way are gathered so their jobs' meters can be removed at
 * the end.
 */
package com.huawei.hpc.monitor.agent.scheduled;

import cn.hutool.core.collection.CollStreamUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.huawei.hpc.common.config.DefaultMonitorTaskConfig;
import com.huawei.hpc.common.config.DefaultWsrTaskConfig;
import com.huawei.hpc.common.monitor.entity.ExtAlertInfoDTO;
import com.huawei.hpc.common.monitor.entity.GroupTaskDTO;
import com.huawei.hpc.common.monitor.entity.MonitorConfigDTO;
import com.huawei.hpc.common.monitor.entity.ScheduledGroupDTO;
import com.huawei.hpc.common.monitor.entity.SubTaskDTO;
import com.huawei.hpc.common.util.RestUtil;
import com.huawei.hpc.monitor.agent.config.AgentConfig;
import com.huawei.hpc.monitor.agent.config.Constants;
import com.huawei.hpc.monitor.agent.scheduled.job.impl.DefaultSimpleCmdJob;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
public class FixedScheduledTask {
    private Logger logger = LoggerFactory.getLogger(FixedScheduledTask.class);

    @Autowired
    private DefaultMonitorTaskConfig defaultMonitorTaskConfig;

    @Autowired
    private DefaultWsrTaskConfig defaultWsrTaskConfig;

    @Autowired
    private RestUtil restUtil;

    @Autowired
    private AgentConfig agentConfig;

    @Autowired
    private ConfigurerGroupJobManager groupTaskManage;

    @Autowired
    @Qualifier("defaultCmdJob")
    private DefaultSimpleCmdJob defaultCmdJob;

    @Autowired
    @Qualifier("scheduledTaskJobMap")
    private Map<String, IConfigurerJob> scheduledTaskJobMap;

    /**
     * JVM working directory; getStorePath places the cached server configuration file here.
     */
    private final static String DEFAULT_OUT_DIR = System.getProperty("user.dir");
    private final static String DEFAULT_OUTPUT_FILE = "ServerConfig.info";
    private final static String GS_WSR = Constants.JOB_GSWSR;

    /**
     * The work queue is unbounded, so a ThreadPoolExecutor only ever uses its 4 core threads;
     * extra threads up to 8 are created only when the queue is full.
     */
    static ThreadPoolExecutor executor =
            new ThreadPoolExecutor(4, 8,
                    2, TimeUnit.MINUTES,
                    new LinkedBlockingDeque<>());

    /**
     * First run is 28 s after startup, then every 300000 ms (5 minutes), timed from the start of
     * each run.
     */
    @Scheduled(initialDelay = 28000, fixedRate = 300000)
    public void checkConfigurerGroupJobs() {
        logger.info("==============monitor: checkConfigurerGroupJobs ====================");
        // A failed pull yields a new empty MonitorConfigDTO instead of null, so getGroupTasks can
        // fall back to cached or default tasks.
        MonitorConfigDTO monitorConfigDto = getMonitorConfigInfo();
        //Update agent host info
        initAgentHostInfo(monitorConfigDto);

        List<GroupTaskDTO> newTasks = getGroupTasks(monitorConfigDto);

        List<String> newTaskNames = new ArrayList<>();

        // Looked up by group name to choose between a first registration and a cron comparison.
        Map<String, GroupTaskDTO> oldTasks = groupTaskManage.getRegisteredGroupTasks();

        List<String> disabledTaskList = new ArrayList<>();

        if (!CollectionUtils.isEmpty(newTasks)) {
            for (GroupTaskDTO scheduledTaskDto : newTasks) {
                newTaskNames.add(scheduledTaskDto.getGroupName());

                // Switch-off flags are set before findDisabledTask, so groups and sub-tasks turned
                // off by the agent configuration are also collected for meter cleanup.
                checkIfTaskSwitchOff(scheduledTaskDto);

                findDisabledTask(scheduledTaskDto, false, disabledTaskList);

                // The WSR group never goes through register, unregister or restart here; it is
                // only handed to executeWsrJob. Its name is still recorded in newTaskNames.
                if (GS_WSR.equals(scheduledTaskDto.getGroupName())) {
                    executeWsrJob(scheduledTaskDto);
                } else {
                    // Disabled groups are unregistered on every run, including groups that were
                    // never registered.
                    if (!scheduledTaskDto.isEnabled()) {
                        logger.info("The groupTask {} is not enabled, will be unregistered.", scheduledTaskDto.getGroupName());
                        groupTaskManage.unregister(scheduledTaskDto);
                    } else {
                        //Check if any job needs to update its external params.
                        groupTaskManage.updateJobExternalParams(scheduledTaskDto);

                        if (!oldTasks.containsKey(scheduledTaskDto.getGroupName())) {
                            groupTaskManage.register(scheduledTaskDto);
                        } else {
                            //compare the cron settings, if changed, then restart the task
                            if (!scheduledTaskDto.getGroupCron().equals(oldTasks.get(scheduledTaskDto.getGroupName()).getGroupCron())) {
                                // restart receives only the group name, so the registered entry is
                                // given the new cron before the call.
                                oldTasks.get(scheduledTaskDto.getGroupName()).setGroupCron(scheduledTaskDto.getGroupCron());
                                groupTaskManage.restart(scheduledTaskDto.getGroupName());
                            }
                        }
                    }
                }
            }
        }

        //Remove the old tasks
        if (!CollectionUtils.isEmpty(oldTasks)) {
            // A group registered earlier but absent from this run's list is unregistered, and all
            // of its sub-task keys are marked disabled (isIdleGroup true).
            oldTasks.forEach((k, v) -> {
                if (v != null) {
                    if (!newTaskNames.contains(k)) {
                        //Find the unavailable task, unregister it.
                        logger.info("The groupTask {} is not available in task list, unregiter it.", v.getGroupName());
                        groupTaskManage.unregister(v);
                        findDisabledTask(v, true, disabledTaskList);
                    }
                }
            });
        }

        //Clean the meters of the disabled tasks.
        cleanDisabledTasksMeter(disabledTaskList);
    }

    /**
     * Changes the DTO in place. A switch-off entry equal to the group name disables the whole
     * group; otherwise each sub-task whose key is listed is disabled. Example: list ["cpu"] with
     * group "base" holding sub-tasks cpu and mem disables only cpu. An empty or null list changes
     * nothing.
     */
    private void checkIfTaskSwitchOff(GroupTaskDTO scheduledTaskDto) {
        if (CollectionUtils.isEmpty(agentConfig.getSwitchOffTasks())) {
            return;
        }
        if (agentConfig.getSwitchOffTasks().contains(scheduledTaskDto.getGroupName())) {
            //Whole group is switch off
            scheduledTaskDto.setEnabled(false);
        } else {
            //Check each sub-task
            List<SubTaskDTO> subTaskDtos = scheduledTaskDto.getTaskList();
            if (!CollectionUtils.isEmpty(subTaskDtos)) {
                for (SubTaskDTO subTask : subTaskDtos) {
                    if (agentConfig.getSwitchOffTasks().contains(subTask.getTaskKey())) {
                        subTask.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Collects sub-task keys into switchOffTaskList. If the group is idle or disabled, every key
     * is collected; otherwise only the disabled sub-tasks are. A null or empty task list adds
     * nothing.
     */
    private void findDisabledTask(GroupTaskDTO scheduledTaskDto,
                                  boolean isIdleGroup, List<String> switchOffTaskList) {
        List<SubTaskDTO> subTaskDtos = scheduledTaskDto.getTaskList();
        if (CollectionUtils.isEmpty(subTaskDtos)) {
            return;
        }
        //All sub-tasks are invalid if the group task is disabled or un-used
        if (isIdleGroup || !scheduledTaskDto.isEnabled()) {
            switchOffTaskList.addAll(subTaskDtos.stream().map(SubTaskDTO::getTaskKey)
                    .collect(Collectors.toList()));
        } else {
            for (SubTaskDTO subTask : subTaskDtos) {
                if (!subTask.isEnabled()) {
                    switchOffTaskList.add(subTask.getTaskKey());
                }
            }
        }
    }

    /**
     * Keys that have no job in scheduledTaskJobMap are skipped. A key gathered twice, for example
     * from two groups, gets removeMeter called twice.
     */
    private void cleanDisabledTasksMeter(List<String> disabledTaskList) {
        for (String taskKey : disabledTaskList) {
            IConfigurerJob jobObj = scheduledTaskJobMap.get(taskKey);
            if (jobObj != null) {
                jobObj.removeMeter();
            }
        }
    }

    /**
     * Hands the group to registerOnce only when it is enabled and the role recorded for this host
     * name is exactly "primary". Because the scheduler calls this every run, registerOnce is
     * called on every run on a primary host.
     */
    private void executeWsrJob(GroupTaskDTO scheduledTaskDto) {
        if (scheduledTaskDto.isEnabled()) {
            if ("primary".equals(agentConfig.getDbRoleMap().get(agentConfig.getCurrentHostName()))) {
                groupTaskManage.registerOnce(scheduledTaskDto);
            }
        }
    }

    /**
     * Overwrites the cache file with the raw server JSON. A write failure is only logged, so the
     * freshly pulled configuration is still used.
     */
    private void storeTasksInfo(Object tasksJson) {
        String infoFilePath = getStorePath();
        try {
            FileUtil.writeUtf8String(tasksJson.toString(), infoFilePath);
        } catch (Exception e) {
            logger.error("Error occurs while save the server task configs.", e);
        }
    }

    /**
     * Any failure, such as a missing file or invalid JSON, returns an empty list, which makes
     * getGroupTasks use the defaults. A null group list from a valid file is also handled by the
     * caller's isEmpty check.
     */
    private List<GroupTaskDTO> readTasksInfoFromLocalStorage() {
        try {
            String content = FileUtil.readUtf8String(getStorePath());
            return JSONUtil.parseObj(content).toBean(MonitorConfigDTO.class).getGroupTaskList();
        } catch (Exception e) {
            logger.info("Failed read the server task configs from local storage, maybe it does not exist. Using the default configs instead of it.");
            return Collections.emptyList();
        }
    }

    /**
     * Example: user.dir "/opt/agent" gives "/opt/agent/ServerConfig.info". A directory already
     * ending in "/" gets no second slash.
     */
    private String getStorePath() {
        String outDir = DEFAULT_OUT_DIR;
        StringBuilder sb = new StringBuilder();
        sb.append(outDir);
        if (!outDir.endsWith("/")) {
            sb.append("/");
        }
        sb.append(DEFAULT_OUTPUT_FILE);
        return sb.toString();
    }

    public MonitorConfigDTO getMonitorConfigInfo() {
        try {
            JSONObject tasksJson = restUtil.getObject(agentConfig.getServerUrl() + "/api/v1/monitorConfig");
            // The file is written before the bean conversion, so it holds the server response even
            // if toBean then throws.
            storeTasksInfo(tasksJson);
            return tasksJson.toBean(MonitorConfigDTO.class);
        } catch (Exception e) {
            logger.error("An error occurs while pulling group tasks from server.", e);
        }
        return new MonitorConfigDTO();
    }

    /**
     * Source priority: server response, then the local cache file, then the configured defaults.
     * Each fallback is tried only when the previous source gives a null or empty list.
     */
    private List<GroupTaskDTO> getGroupTasks(MonitorConfigDTO configDto) {
        List<GroupTaskDTO> groupTasks = configDto.getGroupTaskList();
        if (CollectionUtils.isEmpty(groupTasks)) {
            //Try to find from local storage.
            groupTasks = readTasksInfoFromLocalStorage();
            logger.info("Read the task config info from local storage, result: {}", groupTasks);
        }
        if (CollectionUtils.isEmpty(groupTasks)) {
            //get the default group task config
            groupTasks = getDefaultGroupTasks();
        }
        logger.info("Group tasks::{}", groupTasks);
        return groupTasks;
    }

    /**
     * Sub-tasks are grouped by taskGroup and attached to the scheduled group of the same name. A
     * scheduled group with no matching sub-tasks gets a null task list, and sub-tasks whose group
     * matches no scheduled group are dropped. The WSR group is appended with one sub-task and no
     * cron. Its time value is carried as a string in queryParam1, e.g. 60 becomes "60".
     */
    public List<GroupTaskDTO> getDefaultGroupTasks() {
        //get the default job info from the configuration file.
        List<SubTaskDTO> taskConfigList = new ArrayList<>();
        taskConfigList.addAll(defaultMonitorTaskConfig.getSubTasks());
        Map<String, List<SubTaskDTO>> groupTaskMap = CollStreamUtil.groupByKey(taskConfigList, SubTaskDTO::getTaskGroup);

        List<ScheduledGroupDTO> groupList = defaultMonitorTaskConfig.getScheduledGroups();
        List<GroupTaskDTO> groupTaskList = new ArrayList<>();
        for (ScheduledGroupDTO groupDto : groupList) {
            GroupTaskDTO groupTaskDto = new GroupTaskDTO();
            groupTaskDto.setGroupName(groupDto.getGroupName());
            groupTaskDto.setGroupDesc(groupDto.getGroupDesc());
            groupTaskDto.setGroupCron(groupDto.getGroupCron());
            groupTaskDto.setEnabled(groupDto.isEnabled());
            groupTaskDto.setTaskList(groupTaskMap.get(groupDto.getGroupName()));
            groupTaskList.add(groupTaskDto);
        }

        if (defaultWsrTaskConfig != null) {
            SubTaskDTO wsrTaskDto = new SubTaskDTO();
            wsrTaskDto.setTaskKey(GS_WSR);
            wsrTaskDto.setEnabled(defaultWsrTaskConfig.isEnabled());
            wsrTaskDto.setQueryParam1(defaultWsrTaskConfig.getTime() + "");
            wsrTaskDto.setTaskGroup(GS_WSR);
            List<SubTaskDTO> wsrGroupTasks = new ArrayList<>();
            wsrGroupTasks.add(wsrTaskDto);
            GroupTaskDTO groupTaskDto = new GroupTaskDTO();
            groupTaskDto.setGroupName(GS_WSR);
            groupTaskDto.setGroupDesc(GS_WSR);
            groupTaskDto.setEnabled(wsrTaskDto.isEnabled());
            groupTaskDto.setTaskList(wsrGroupTasks);
            groupTaskList.add(groupTaskDto);
        }
        return groupTaskList;
    }

    /**
     * The host name and address are resolved only while the host name is still empty. The extended
     * alert settings are reloaded only when the server sent a non-empty list; otherwise the
     * earlier values stay in agentConfig.
     */
    private void initAgentHostInfo(MonitorConfigDTO configDto) {
        if (StringUtils.isEmpty(agentConfig.getCurrentHostName())) {
            try {
                agentConfig.setCurrentHostName(InetAddress.getLocalHost().getHostName());
                agentConfig.setCurrentHostAddress(InetAddress.getLocalHost().getHostAddress());
            } catch (Exception e) {
                logger.error("Cannot get the host name.", e);
            }
        }
        if (configDto != null && !CollectionUtils.isEmpty(configDto.getExtAlertInfoList())) {
            //re-load all configs
            setDbAccessUsers(configDto);

            setSwitchOffTasks(configDto);

            setExcludeGsCheckItems(configDto);
        }
        // The database role is looked up only while none is known for this host name. The output
        // of "gs_om -t status" is handed to refreshHostInfo to fill the role map.
        if (StringUtils.isEmpty(agentConfig.getDbRoleMap().get(agentConfig.getCurrentHostName()))) {
            //Read the current host db info from gs_om executing result
            List<String> hostInfoCmdList = new ArrayList<>();
            hostInfoCmdList.add("gs_om");
            hostInfoCmdList.add("-t");
            hostInfoCmdList.add("status");
            List<String> cmdResult = defaultCmdJob.executeCmd(hostInfoCmdList);
            agentConfig.refreshHostInfo(cmdResult);
        }
    }


    private void setDbAccessUsers(MonitorConfigDTO configDto) {
        Map<String, String> accessUserMap = configDto.getExtAlertInfoList().stream()
                .filter(item -> !StringUtils.isEmpty(item.getGsAccessUser()) && !StringUtils.isEmpty(item.getClusterHostInfo()))
                .collect(Collectors.toMap(ExtAlertInfoDTO::getClusterHostInfo, ExtAlertInfoDTO::getGsAccessUser));

        if (!CollectionUtils.isEmpty(accessUserMap)) {
            List<String> accessUsers = new ArrayList<>();
            accessUserMap.forEach((k, v) -> {
                if (contains(k, agentConfig.getCurrentHostName(), agentConfig.getCurrentHostAddress())) {
                    splitCommaStrToList(accessUsers, v);
                }
            });
            //The default config is lowest priority
            String defaultUser = accessUserMap.get("default");
            // If nothing matched and there is no default, an empty list is still stored, which
            // clears the earlier users.
            if (CollectionUtils.isEmpty(accessUsers) && !StringUtils.isEmpty(defaultUser)) {
                splitCommaStrToList(accessUsers, defaultUser);
            }
            logger.info("The db access user(s): {}", accessUsers);
            agentConfig.setDbAccessUsers(accessUsers);
        }
    }

    /**
     * Same host matching and "default" fallback as setDbAccessUsers, applied to the
     * comma-separated switch-off task keys that checkIfTaskSwitchOff later reads.
     */
    private void setSwitchOffTasks(MonitorConfigDTO configDto) {
        Map<String, String> switchOffTaskMap = configDto.getExtAlertInfoList().stream()
                .filter(item -> !StringUtils.isEmpty(item.getSwitchOffTasks()) && !StringUtils.isEmpty(item.getClusterHostInfo()))
                .collect(Collectors.toMap(ExtAlertInfoDTO::getClusterHostInfo, ExtAlertInfoDTO::getSwitchOffTasks));
        if (!CollectionUtils.isEmpty(switchOffTaskMap)) {
            List<String> switchOffTasks = new ArrayList<>();
            switchOffTaskMap.forEach((k, v) -> {
                if (contains(k, agentConfig.getCurrentHostName(), agentConfig.getCurrentHostAddress())) {
                    splitCommaStrToList(switchOffTasks, v);
                }
            });
            String defaultSwitchOffTasks = switchOffTaskMap.get("default");
            if (CollectionUtils.isEmpty(switchOffTasks) && !StringUtils.isEmpty(defaultSwitchOffTasks)) {
                splitCommaStrToList(switchOffTasks, defaultSwitchOffTasks);
            }
            logger.info("The switch off tasks are: {}", switchOffTasks);
            agentConfig.setSwitchOffTasks(switchOffTasks);
        }
    }

    /**
     * Each value is a map whose "excludeItems" entry is a comma-separated list. Matching entries
     * are merged, and the "default" map's list is used only when none matched. A missing
     * "excludeItems" entry adds nothing, because Spring splits a null string into an empty array.
     */
    private void setExcludeGsCheckItems(MonitorConfigDTO configDto) {
        Map<String, Map<String, String>> excludeGsCheckItemMap = configDto.getExtAlertInfoList().stream()
                .filter(item -> !CollectionUtils.isEmpty(item.getGscheckWarnMail()) && !StringUtils.isEmpty(item.getClusterHostInfo()))
                .collect(Collectors.toMap(ExtAlertInfoDTO::getClusterHostInfo, ExtAlertInfoDTO::getGscheckWarnMail));
        if (!CollectionUtils.isEmpty(excludeGsCheckItemMap)) {
            List<String> excludeItems = new ArrayList<>();
            excludeGsCheckItemMap.forEach((k, v) -> {
                if (contains(k, agentConfig.getCurrentHostName(), agentConfig.getCurrentHostAddress())) {
                    //set excludes
                    String excludeItemStr = v.get("excludeItems");
                    splitCommaStrToList(excludeItems, excludeItemStr);
                }
            });
            if (CollectionUtils.isEmpty(excludeItems)) {
                //Read from the default config
                Map<String, String> defaultExcludeItemMap = excludeGsCheckItemMap.get("default");
                if (!CollectionUtils.isEmpty(defaultExcludeItemMap)) {
                    String excludeItemStr = defaultExcludeItemMap.get("excludeItems");
                    splitCommaStrToList(excludeItems, excludeItemStr);
                }
            }
            agentConfig.setExcludeGsCheckItems(excludeItems);
        }
    }

    /**
     * Appends each trimmed piece in order. Empty pieces are kept, so "a, ,b" adds "a", "", "b".
     */
    private void splitCommaStrToList(List<String> excludeItems, String excludeItemStr) {
        String[] strArr = StringUtils.commaDelimitedListToStringArray(excludeItemStr);
        for (int i = 0; i < strArr.length; i++) {
            excludeItems.add(strArr[i].trim());
        }
    }

    private static boolean contains(String targetStr, String hostName, String hostAddr) {
        if (StringUtils.isEmpty(targetStr)) return false;
        String[] strArr = StringUtils.tokenizeToStringArray(targetStr, ",");
        List<String> strList = Arrays.asList(strArr);
        return strList.contains(hostAddr) || strList.contains(hostName);
    }
}
