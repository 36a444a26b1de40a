/*
 * Serves the monitor server's REST endpoints under /api/v1. These cover configuration pulls for
 * collectors, alert forwarding, intake of collected data and report file uploads. Task
 * configuration flows from getSubTaskList, which merges the configured sub-tasks with one
 * synthetic gsWsr task, into pullTaskGroups, which buckets the tasks by group and attaches each
 * bucket to a configured scheduled group. pullServerConfig wraps that group list together with the
 * external alert groups. Uploads prefix the caller's file name with the WSR output directory,
 * after staysInsideOutDir rejects names that would climb above it, and then hand the result to the
 * collector service.
 */
package com.huawei.hpc.monitor.server.controller;

import cn.hutool.core.collection.CollStreamUtil;
import cn.hutool.json.JSONObject;

import com.huawei.hpc.common.config.DefaultMonitorTaskConfig;
import com.huawei.hpc.common.config.DefaultWsrTaskConfig;
import com.huawei.hpc.common.monitor.entity.GroupTaskDTO;
import com.huawei.hpc.common.monitor.entity.MonitorConfigDTO;
import com.huawei.hpc.common.monitor.entity.ReportFileDTO;
import com.huawei.hpc.common.monitor.entity.ScheduledGroupDTO;
import com.huawei.hpc.common.monitor.entity.SubTaskDTO;
import com.huawei.hpc.common.om.AlarmDesc;
import com.huawei.hpc.monitor.server.config.AlarmDescProperties;
import com.huawei.hpc.monitor.server.config.ExtAlertConfig;
import com.huawei.hpc.monitor.server.msg.WebHookHandlerService;
import com.huawei.hpc.monitor.server.services.CollectorService;
import com.huawei.hpc.monitor.server.util.RedisUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RestController
@RequestMapping("/api/v1")
public class MonitorController {
    @Autowired
    private DefaultMonitorTaskConfig defaultMonitorTaskConfig;

    @Autowired
    private DefaultWsrTaskConfig defaultWsrTaskConfig;

    @Autowired
    private ExtAlertConfig alertMailConfig;

    @Autowired
    private ContextRefresher contextRefresher;

    @Autowired
    private CollectorService collectorService;

    @Autowired
    private WebHookHandlerService webhookHandlerService;

    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private AlarmDescProperties alarmDescProperties;

    /**
     * Serves as task key, task group and group name of the synthetic WSR entry, and pullTaskGroups
     * looks it up in the grouped map to add the extra group.
     */
    private static final String GS_WSR = "gsWsr";


    // 告警外部调用
    @RequestMapping(value = "/sendGroupMail", produces = "application/json;charset=UTF-8", method = RequestMethod.POST)
    @ResponseBody
    public String sendGroupMail(@RequestBody String alertJsonStr) {
        // The raw request body is passed through unparsed, and the webhook handler's string reply
        // becomes the response body.
        return webhookHandlerService.handleAlertJson(alertJsonStr);
    }



    /**
     * Builds a new list on each call, so the configured sub-task list is only read, never added
     * to. The WSR entry goes last and carries the configured time as text in queryParam1,
     * converted by string concatenation.
     */
    private List<SubTaskDTO> getSubTaskList() {
        List<SubTaskDTO> taskConfigList = new ArrayList<>();

        // gauss collection task
        if (!CollectionUtils.isEmpty(defaultMonitorTaskConfig.getSubTasks())) {
            taskConfigList.addAll(defaultMonitorTaskConfig.getSubTasks());
        }

        // get wsr task Config
        if (defaultWsrTaskConfig != null) {
            SubTaskDTO wsrTaskDto = new SubTaskDTO();
            wsrTaskDto.setTaskKey(GS_WSR);
            wsrTaskDto.setEnabled(defaultWsrTaskConfig.isEnabled());
            wsrTaskDto.setQueryParam1(defaultWsrTaskConfig.getTime() + "");
            // Group equals key, so the entry forms its own gsWsr bucket when pullTaskGroups groups
            // the tasks.
            wsrTaskDto.setTaskGroup(wsrTaskDto.getTaskKey());
            taskConfigList.add(wsrTaskDto);
        }

        return taskConfigList;
    }


    // 拉取监控软件主配置信息，包括任务组配置，以及外部alert邮件信息
    @GetMapping("/monitorConfig")
    public MonitorConfigDTO pullServerConfig() {
        MonitorConfigDTO configDto = new MonitorConfigDTO();
        // 拉取组任务信息
        List<GroupTaskDTO> groupTaskDtos = this.pullTaskGroups();
        configDto.setGroupTaskList(groupTaskDtos);
        // 拉取外部Alert配置信息
        configDto.setExtAlertInfoList(this.alertMailConfig.getExtGroups());
        return configDto;
    }


    // 拉取任务组配置
    @GetMapping("/groupTasks")
    public List<GroupTaskDTO> pullTaskGroups() {
        // groupByKey buckets tasks by getTaskGroup. For example, tasks A and B in group g1 plus
        // the gsWsr entry give {g1: [A, B], gsWsr: [gsWsr]}.
        List<SubTaskDTO> taskList = this.getSubTaskList();
        Map<String, List<SubTaskDTO>> groupTaskMap = CollStreamUtil
                .groupByKey(taskList, SubTaskDTO::getTaskGroup);
        // 初始化组任务列表
        List<ScheduledGroupDTO> groupList = defaultMonitorTaskConfig.getScheduledGroups();
        List<GroupTaskDTO> groupTaskList = new ArrayList<>();
        // Produces one output group per configured scheduled group. A group with no matching tasks
        // gets a null task list from the map lookup. Tasks whose group matches no scheduled group
        // are left out, apart from the gsWsr bucket handled below.
        for (ScheduledGroupDTO groupDto : groupList) {
            GroupTaskDTO groupTaskDto = new GroupTaskDTO();
            groupTaskDto.setGroupName(groupDto.getGroupName());
            groupTaskDto.setGroupDesc(groupDto.getGroupDesc());
            groupTaskDto.setGroupCron(groupDto.getGroupCron());
            groupTaskDto.setEnabled(groupDto.isEnabled());
            groupTaskDto.setTaskList(groupTaskMap.get(groupDto.getGroupName()));
            groupTaskList.add(groupTaskDto);
        }
        // 特殊的wsr task
        if (groupTaskMap.containsKey(GS_WSR)) {
            GroupTaskDTO groupTaskDto = new GroupTaskDTO();
            groupTaskDto.setGroupName(GS_WSR);
            groupTaskDto.setGroupDesc(GS_WSR);
            groupTaskDto.setEnabled(defaultWsrTaskConfig.isEnabled());
            groupTaskDto.setTaskList(groupTaskMap.get(GS_WSR));
            groupTaskList.add(groupTaskDto);
        }
        return groupTaskList;
    }

    // 接收采集器采集的数据
    @RequestMapping(value = "/collect", method = RequestMethod.POST)
    @ResponseBody
    public String collect(@RequestBody JSONObject jsonObj) throws IOException {
        return collectorService.handleCollectData(jsonObj);
    }

    // 预留接口，当前为空实现
    @GetMapping("/search")
    public void searchFromES() throws IOException {

    }

    // 刷新配置后返回告警描述列表
    @GetMapping("/config")
    public List<AlarmDesc> searchConfig() {
        // The refresh runs first so that the alarm list reflects freshly rebound configuration
        // values. Every call to this endpoint therefore triggers a full context refresh.
        contextRefresher.refresh();
        return alarmDescProperties.getAlarmList();
    }

    // 上传文件
    @RequestMapping(value = "/upload", method = RequestMethod.POST)
    @ResponseBody
    public String uploadFile(@RequestParam("storeFileName") String storeFileName,
                             @RequestParam("sourceHostName") String sourceHost,
                             @RequestParam("uploadFile") MultipartFile multipartFile) throws IOException {
        // Without a WSR config, the caller's name is stored as given, with no check and no prefix.
        String fullStoreFileName = storeFileName;
        // 在文件名前加入wsr配置的outDir参数
        if (defaultWsrTaskConfig != null) {
            // The name is checked before the prefix is added, so only the caller-supplied part is
            // tested against escaping the output directory.
            if (!staysInsideOutDir(storeFileName)) {
                throw new IOException("Invalid store file name: " + storeFileName);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(defaultWsrTaskConfig.getOutDir());
            // Adds one separator only when neither side supplies one. For example, outDir
            // /data/wsr with a/r.html or with /a/r.html gives /data/wsr/a/r.html in both cases. If
            // both sides have a slash, both are kept.
            if ((!defaultWsrTaskConfig.getOutDir().endsWith("/")) && (!storeFileName.startsWith("/"))) {
                sb.append("/");
            }
            sb.append(storeFileName);
            fullStoreFileName = sb.toString();
        }
        // The DTO carries the multipart file, the source host and the final name to the collector
        // service, whose string result is the response.
        ReportFileDTO fileDto = new ReportFileDTO();
        fileDto.setUploadFile(multipartFile);
        fileDto.setSourceHostName(sourceHost);
        fileDto.setStoreFileName(fullStoreFileName);
        // 调用文件上传服务
        return collectorService.uploadReportFile(fileDto);
    }

    /**
     * Strips every leading slash and backslash, normalizes the path, then accepts it only if it is
     * relative, has no root and does not start with "..". For example, "/x/../y" becomes "y" and
     * passes, while "a/../../b" normalizes to "../b" and is rejected.
     */
    private static boolean staysInsideOutDir(String storeFileName) {
        Path relative = Paths.get(storeFileName.replaceFirst("^[/\\\\]+", "")).normalize();
        return !relative.isAbsolute() && relative.getRoot() == null && !relative.startsWith("..");
    }
}
