/*
 * Runs three periodic jobs: a configuration refresh, a resend of queued alert mails, and archiving
 * of old WSR report directories. The refresh first calls Spring Cloud's context refresher. It then
 * reads a YAML file from the configured external path into a map and copies four sections
 * (alarmdesc, monitortask, wsr, extalert) onto the injected config beans. Each section replaces
 * the current values only when its required fields are non-empty. The archive job reads the output
 * directory from the same WSR config bean that the refresh updates. Report directories named like
 * yyyyMMdd that are more than 15 days old are zipped under an archives subtree and then deleted.
 */
package com.huawei.hpc.monitor.server.scheduled;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.huawei.hpc.common.config.CommonConfig;
import com.huawei.hpc.common.config.DefaultMonitorTaskConfig;
import com.huawei.hpc.common.config.DefaultWsrTaskConfig;
import com.huawei.hpc.common.om.AlarmDesc;
import com.huawei.hpc.monitor.server.config.AlarmDescProperties;
import com.huawei.hpc.monitor.server.config.ExtAlertConfig;
import com.huawei.hpc.monitor.server.services.MonitorService;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.yaml.snakeyaml.Yaml;

/**
 * 定时任务
 *
 */
@Component
public class FixedScheduledTask {
    private static final Logger log = LoggerFactory.getLogger(FixedScheduledTask.class);

    @Autowired
    private ContextRefresher contextRefresher;

    @Autowired
    private MonitorService monitorService;

    @Autowired
    private CommonConfig commConfig;

    @Autowired
    private AlarmDescProperties alarmDescProperties;

    @Autowired
    private DefaultMonitorTaskConfig defaultMonitorTaskConfig;

    @Autowired
    private DefaultWsrTaskConfig defaultWsrTaskConfig;

    @Autowired
    private ExtAlertConfig extAlertConfig;

    /**
     * Matches an optional digit followed by exactly seven digits, so seven- or eight-digit names
     * match. ReUtil.isMatch requires the whole name to match, so a name such as "12345678" is
     * accepted and "12345678a" is not.
     */
    private static final Pattern YYYYMMDD_PATTERN = Pattern.compile("[\\d]?[\\d]{7,7}", Pattern.DOTALL);

    /**
     * 定时刷新应用配置：
     * 1.通过Spring自带的contextRefresher.refresh()刷新client端配置
     * 2.加载外部配置文件，更新到内置的配置项里面
     */
    @Scheduled(initialDelay=29000, fixedRate=300000)
    public void refreshConfigs(){
        log.info("Execute fixed task to refresh application configs...");
        // Runs before the external load, so within each run the values copied from the external
        // file are applied after the Spring refresh.
        contextRefresher.refresh();

        // Failures in the external load are logged and swallowed, so the next five-minute run
        // still happens.
        try{
            dynamicLoadExtConfig();
        }catch (Exception e){
            log.error("An error occurs while dynamically loading exteranl configs.", e);
        }
    }

    /**
     * 动态加载外部配置项
     */
    public void dynamicLoadExtConfig(){
        // Null when no path is configured or no file is found. Each refresh step then gets a null
        // map and leaves its bean unchanged.
        Map confInfo = readExtConfig();
        log.info("read the external config file successfully.");
        log.info("Config info: {}", confInfo);

        // The sections are applied independently, so a missing or incomplete section leaves only
        // that bean as it was.
        refreshAlarmDescProperties(confInfo);//刷新告警对象
        refreshMonitorTasks(confInfo);//刷新监控对象
        refreshWsrTask(confInfo);//刷新wsr报告信息
        refreshExtAlert(confInfo);//刷新推荐动作信息
    }

    private void refreshAlarmDescProperties(Map map) {
        JSONObject obj = getJsonObjectByKey(map, "alarmdesc");
        if (obj != null) {
            AlarmDescProperties adp = obj.toBean(AlarmDescProperties.class);
            List<AlarmDesc> alarmList = adp.getAlarmList();
            // An empty or absent alarm list in the file keeps the alarms already loaded.
            if(!CollectionUtils.isEmpty(alarmList)) alarmDescProperties.setAlarmList(alarmList);
        }
    }

    private void refreshMonitorTasks(Map map) {
        JSONObject obj = getJsonObjectByKey(map, "monitortask");
        if (obj != null) {
            DefaultMonitorTaskConfig taskConf = obj.toBean(DefaultMonitorTaskConfig.class);
            // Both lists must be non-empty, and they are replaced together so groups and subtasks
            // always come from the same source.
            if (!CollectionUtils.isEmpty(taskConf.getScheduledGroups()) && !CollectionUtils.isEmpty(taskConf.getSubTasks())) {
                defaultMonitorTaskConfig.setScheduledGroups(taskConf.getScheduledGroups());
                defaultMonitorTaskConfig.setSubTasks(taskConf.getSubTasks());
            }
        }
    }

    private void refreshWsrTask(Map map){
        JSONObject obj = getJsonObjectByKey(map, "wsr");
        if (obj != null) {
            DefaultWsrTaskConfig taskConf = obj.toBean(DefaultWsrTaskConfig.class);
            // The output directory is the gate. Once it is present, time and enabled are copied as
            // well, taking whatever the freshly built bean holds if the file omits them.
            if (taskConf != null && !StringUtils.isEmpty(taskConf.getOutDir())) {
                defaultWsrTaskConfig.setOutDir(taskConf.getOutDir());
                defaultWsrTaskConfig.setTime(taskConf.getTime());
                defaultWsrTaskConfig.setEnabled(taskConf.isEnabled());
            }
        }
    }

    private void refreshExtAlert(Map map) {
        JSONObject obj = getJsonObjectByKey(map, "extalert");
        if (obj != null) {
            ExtAlertConfig extAlertConf = obj.toBean(ExtAlertConfig.class);
            if (extAlertConf != null && !CollectionUtils.isEmpty(extAlertConf.getExtGroups())) {
                extAlertConfig.setExtGroups(extAlertConf.getExtGroups());
            }
        }
    }

    /**
     * Turns the nested YAML map under the key into a hutool JSONObject so that toBean can map it
     * onto a config class. Returns null when the map or the key's value is absent.
     */
    private JSONObject getJsonObjectByKey(Map map,String confPrefix){
        if(map != null && map.get(confPrefix) != null){
            return JSONUtil.parseObj(map.get(confPrefix));
        }else return null;
    }

    /**
     * 读取yml格式的外部配置
     * @return
     */
    private Map readExtConfig(){
        File extConfFile = null;
        if(commConfig != null && !StringUtils.isEmpty(commConfig.getExtConfigPath())){
            File filePath = FileUtil.file(commConfig.getExtConfigPath());
            if(filePath.exists()){
                // A directory path is resolved to application-alarmdesc.yml inside it, while a
                // file path is used as is. For a path that does not exist, extConfFile stays null
                // and the next check fails.
                extConfFile = filePath.isFile() ? filePath : FileUtil.file(filePath, "application-alarmdesc.yml");
            }
            if(FileUtil.exist(extConfFile)){
                Yaml yml=new Yaml();
                // The whole file is parsed into a HashMap whose top-level keys are the section
                // names used by the refresh steps.
                return yml.loadAs(FileUtil.readUtf8String(extConfFile),HashMap.class);
            }
        }
        return null;
    }

    /**
     * 每5分钟检查告警邮件，发送发送失败的邮件
     */
    @Scheduled(initialDelay=28000, fixedRate=300000)
    public void sendAlertMail(){
        // Starts 28 s after startup and then repeats every 300000 ms, which is five minutes.
        monitorService.checkAlertMailQueueAndSendMail();
    }

    /**
     * Accepts only regular files whose immediate parent directory name matches the date pattern.
     * loopFiles still walks every subdirectory to find them.
     */
    private static FileFilter wsrReportFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            boolean result = false;
            if (pathname.isFile()) {
                String parentPathName = pathname.getParentFile().getName();
                result = ReUtil.isMatch(YYYYMMDD_PATTERN, parentPathName);
            }
            return result;
        }
    };

    /**
     * 每4小时检查是否需要归档wsr报告
     */
    @Scheduled(initialDelay=120000, fixedRate=14400000)
    public void archiveWsrReports(){
        if(defaultWsrTaskConfig == null || StringUtils.isEmpty(defaultWsrTaskConfig.getOutDir())){
            //相关参数为空，跳过任务
        }else{
            String wsrRootDir = defaultWsrTaskConfig.getOutDir();
            List<File> wsrReportFiles = FileUtil.loopFiles(wsrRootDir, wsrReportFileFilter);
            List<File> wsrReportPaths = new ArrayList<>();
            // Reduces the matched files to their distinct parent directories, so each report
            // directory is zipped once.
            for(File f: wsrReportFiles){
                if(!wsrReportPaths.contains(f.getParentFile())){
                    wsrReportPaths.add(f.getParentFile());
                }
            }
            log.info("wsr dir:" + wsrRootDir);
            // Directory names parse to midnight of that day. A directory is archived once that
            // midnight falls before this instant minus 15 days.
            DateTime time = DateUtil.offsetDay(new Date(),-15);//归档15天前的文件
            Set<PosixFilePermission> wsr_permissions = PosixFilePermissions.fromString("rwxr-xr-x");//归档文件权限设置为rwxr-xr-x
            for(File f : wsrReportPaths){
                String dateStr = f.getName();
                if(ReUtil.isMatch(YYYYMMDD_PATTERN, dateStr)){
                    if(DateUtil.parse(dateStr,"yyyyMMdd").before(time)){
                        String archivePath = buildArchivePath(wsrRootDir, f);
                        try{
                            // The source directory is deleted only when the zip file exists
                            // afterwards. On any exception the directory stays in place and is
                            // retried on the next four-hour run.
                            File zipFile = ZipUtil.zip(f.getAbsolutePath(), archivePath);
                            com.huawei.hpc.common.util.FileUtil.updatePermissions(archivePath, wsr_permissions, true);
                            if(zipFile.exists()){
                                FileUtil.del(f);
                            }
                        }catch(Exception e){
                            log.warn("Faild to archive wsr reports." , e);
                        }
                    }
                }
            }
        }
    }

    private String buildArchivePath(String rootDir, File reportPath){
        // Strips the root from the absolute parent path to get the part relative to the root. For
        // root "/data/wsr" and report directory "/data/wsr/db1/12345678", this gives "/db1".
        String parentReportPath = reportPath.getParentFile().getAbsolutePath().replace(rootDir, "");//压缩包的上一层目录路径
        // The first six characters give the month folder; for "12345678" that is "123456".
        String monthPathName = reportPath.getName().substring(0, 6);//具体到月
        //归档路径->wsr报告根路径+archives+报告目录上一级的相对路径+月份+日期.zip
        StringBuilder sb = new StringBuilder();
        sb.append(rootDir);
        if(!rootDir.endsWith("/")){
            sb.append("/");
        }
        sb.append("archives");
        // Inserts a separator only when the relative part lacks one. This covers a root given with
        // a trailing slash, where the replace leaves "db1" without its leading "/".
        if(parentReportPath.startsWith("/")){
            sb.append(parentReportPath);
        }else{
            sb.append("/").append(parentReportPath);
        }
        sb.append("/");
        // The example above yields "/data/wsr/archives/db1/123456/12345678.zip".
        sb.append(monthPathName).append("/").append(reportPath.getName()).append(".zip");
        return sb.toString();
    }

}
