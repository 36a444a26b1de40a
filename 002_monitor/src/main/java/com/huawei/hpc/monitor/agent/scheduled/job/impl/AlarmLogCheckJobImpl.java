/*
 * Collects new alarm lines from the alarm logs and exposes each one as a gauge. executeCmd finds
 * the directory from the GAUSSLOG environment entry and tails the last 200 lines of each matching
 * .log file modified since the window start. It then resets the alarm meter to 1. parseResult
 * keeps lines timestamped after lastTailTime and registers each with value 0, tagged by alarm id,
 * name, type and server. The two methods share lastTailTime and currTailTime, and parseResult
 * moves the window start to the time that executeCmd recorded.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import cn.hutool.core.comparator.CompareUtil;
import cn.hutool.core.io.FileUtil;

import com.huawei.hpc.common.util.DateUtil;
import com.huawei.hpc.monitor.agent.config.Constants;
import com.huawei.hpc.monitor.agent.service.MetricsRegistryService;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component(Constants.JOB_ALARM_LOG)
public class AlarmLogCheckJobImpl extends AbstractCmdJob {
    private static final Logger log = LoggerFactory.getLogger(AlarmLogCheckJobImpl.class); //NOSONAR

    private static final String ALARM_ID = "alarm_id";

    private static final String ALARM_NAME = "alarm_name";

    private static final String ALARM_TYPE = "alarm_type";

    private static final String ALARM_SERVER = "alarm_server";

    @Autowired
    private MetricsRegistryService regService;

    /**
     * Cached once found; until a GAUSSLOG entry is seen it stays null, and env is run again on
     * each call.
     */
    private String gaussLogDir = null;

    /**
     * Start of the time window; files and lines must be strictly newer than this.
     */
    private Date lastTailTime = null;

    /**
     * Set by executeCmd, then copied into lastTailTime and cleared by parseResult.
     */
    private Date currTailTime = null;

    /**
     * Used only to seed a window that has no start, as now minus this many minutes; changed by
     * setExternalParam.
     */
    private int periodMinutes = 5;

    @Override
    public String getJobName() {
        return Constants.JOB_ALARM_LOG;
    }

    @Override
    public String cmd() {
        return "tail";
    }

    /**
     * 执行命令
     *
     * @return 结果行
     */
    @Override
    protected List<String> executeCmd() {
        String logDirStr = getAlarmLogDir();
        if (StringUtils.isEmpty(logDirStr)) {
            log.error("The log dir[$GAUSSLOG] is not found, failed to check the alarm logs.");
            // Returns early without resetting the alarm meter.
            return Collections.emptyList();
        }
        // Files are selected with alarmLogFileFilter, so dated names and non-.log files are left
        // out.
        List<File> alarmLogs = FileUtil.loopFiles(logDirStr, alarmLogFileFilter);
        List<String> tailLines = new ArrayList<>();
        currTailTime = DateUtil.currDateTime();
        // With the default of 5, the first window starts five minutes before now.
        if (lastTailTime == null) {
            lastTailTime = DateUtil.minute(currTailTime, (-1) * periodMinutes);
        }
        for (File logFile : alarmLogs) {
            if (isFileHasNewContent(logFile)) {
                appendTailLines(tailLines, logFile);
            } else {
                log.info("The file has not been modified, skip it.");
            }
        }
        // The meter is set back to 1 even when no file changed.
        regService.resetMeterValue(Constants.METRICS_ALARM_LOG_STATUS_METER_NAME, 1);
        return tailLines;
    }

    /**
     * Missing or non-regular files count as unchanged; the modification time must be strictly
     * after lastTailTime.
     */
    private boolean isFileHasNewContent(File file) {
        if (file != null && file.exists() && file.isFile()) {
            if (lastTailTime == null) {
                lastTailTime = DateUtil.minute(currTailTime, (-1) * periodMinutes);
            }
            Date lastModifiedTime = FileUtil.lastModifiedTime(file);
            log.info("The last modified time of file {} is: {}, last tail time is:{}", file.getName(), lastModifiedTime, lastTailTime);
            return lastModifiedTime.after(lastTailTime);
        }
        return false;
    }

    /**
     * Reads at most the last 200 lines of a changed file and appends the executor's lines as
     * returned; parseResult drops any line that is not a timestamped alarm record.
     */
    private void appendTailLines(List<String> tailLines, File logFile) {
        List<String> cmdStrList = new ArrayList<>();
        cmdStrList.add("tail");
        cmdStrList.add("-200");
        cmdStrList.add(logFile.getAbsolutePath());
        List<String> resultList = executeCmd(cmdStrList, false);
        tailLines.addAll(resultList);
    }

    /**
     * 解析执行的结果
     *
     * @param cmdResult 执行命令的结果
     * @return 解析之后的对象
     */
    @Override
    protected List<String> parseResult(List<String> cmdResult) {
        //解析后的返回结果例如：2024-04-03 04:08:27|1003022 |容灾集群节点间连接异常               |EVENT   |datanode            |2
        List<String> availableLines = new ArrayList<>();
        for (String line : cmdResult) {
            if (StringUtils.isEmpty(line)) {
                continue;
            }
            // Tokens are trimmed and empty ones are kept, so field positions stay fixed. More than
            // four tokens are needed to fill the date, id, name, type and server fields at indexes
            // 0 to 4.
            String[] strArr = StringUtils.tokenizeToStringArray(line, "|", true, false);
            if (strArr == null || strArr.length <= 4) {
                continue;
            }
            // A first field not in 'yyyy-MM-dd HH:mm:ss' form makes parseDate return null, and the
            // line is skipped.
            Date logDateTime = parseDate(strArr[0]);
            if (logDateTime == null) {
                continue;
            }
            // Strictly newer only, so a line stamped exactly at lastTailTime is dropped.
            if (CompareUtil.compare(logDateTime, lastTailTime) > 0) {
                log.info("Valid alarm line: {}", line);
                availableLines.add(line);
                Map<String, Object> maps = new HashMap<>();
                maps.put(ALARM_ID, strArr[1]);
                maps.put(ALARM_NAME, strArr[2]);
                maps.put(ALARM_TYPE, strArr[3]);
                maps.put(ALARM_SERVER, strArr[4]);
                regService.gauge(Constants.METRICS_ALARM_LOG_STATUS_METER_NAME, maps, 0);
            }
        }
        // Moves the window to the time recorded by executeCmd. If executeCmd did not run first,
        // currTailTime is null, and the next executeCmd seeds a fresh window.
        lastTailTime = currTailTime;
        currTailTime = null;
        return availableLines;
    }

    /**
     * Any parse failure becomes null instead of an exception.
     */
    private Date parseDate(String dateStr) {
        try {
            return DateUtil.dateTime(dateStr, "yyyy-MM-dd HH:mm:ss");
        } catch (Exception e) {
            return null;
        }
    }

    private static FileFilter alarmLogFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            boolean result = false;
            if (pathname.isFile()) {
                String fileName = pathname.getName();
                // Rejects any name containing a hyphen-separated year-month-day group whose year
                // starts with 19 or 20, then accepts only names ending in '.log'. Directories are
                // always rejected.
                Pattern datePattern = Pattern.compile("(((19|20)[0-9]{2})-(0?[1-9]|1[012])-([012][0-9]|3[01]))", Pattern.DOTALL);
                Matcher m = datePattern.matcher(fileName);
                if (m.find()) {
                    return false;
                }
                result = fileName.endsWith(".log");
            }
            return result;
        }
    };

    private String getAlarmLogDir() {
        if (StringUtils.isEmpty(gaussLogDir)) {
            List<String> cmdStrList = new ArrayList<>();
            cmdStrList.add("env");
            List<String> echoResultList = executeCmd(cmdStrList, false);
            // Needs the success marker on the first line and at least one more line.
            if (echoResultList.size() > 1 && echoResultList.get(0).startsWith(Constants.CMD_RESULT_OK)) {
                for (String line : echoResultList) {
                    // Only lines with exactly one '=' are considered, and 'alarm' is appended with
                    // a single slash; '/a/b' and '/a/b/' both give '/a/b/alarm'.
                    String[] strArr = line.split("=");
                    if (strArr != null && strArr.length == 2) {
                        if (strArr[0].equals("GAUSSLOG")) {
                            String dirStr = strArr[1];
                            if (dirStr.endsWith("/")) {
                                gaussLogDir = dirStr.concat("alarm");
                            } else {
                                gaussLogDir = dirStr.concat("/alarm");
                            }
                        }
                    }
                }
            }
        }
        log.info("Alarm log directory is: {}", gaussLogDir);
        return gaussLogDir;
    }

    @Override
    public void setExternalParam(Map<String, Object> externalParam) {
        String periodTime = (String) externalParam.get(Constants.PERIOD_TIME_KEY);
        // A non-numeric value leaves periodMinutes unchanged and zero or negative resets it to 5;
        // '10' sets a ten-minute first window.
        if (isValidNumber(periodTime)) {
            long periodVal = parseNumberValue(periodTime);
            if (periodVal > 0) {
                this.periodMinutes = (int) periodVal;
            } else {
                this.periodMinutes = 5;
            }
        }
    }
}
