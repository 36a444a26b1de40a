/*
 * Runs gs_wsr reports over consecutive time windows and keeps the end of the last window in a
 * per-host record file, so each run continues where the previous one stopped. executeCmd builds
 * the begin, end and optional output-folder arguments from that record and the configured period.
 * It then runs the command and sorts the output into success, lost connection, missing data or
 * other failure. Missing data triggers repeated runs, each with the end pushed one period later,
 * until the output changes or the end passes now. setExternalParam supplies the period and folder
 * before a run, and parseResult afterwards sets rwxr-xr-x on the produced archive.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import cn.hutool.core.io.FileUtil;

import com.huawei.hpc.common.util.DateUtil;
import com.huawei.hpc.monitor.agent.config.AgentConfig;
import com.huawei.hpc.monitor.agent.config.Constants;

import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Description: GS_WSR.
 */
public class GsWsrJobImpl extends AbstractCmdJob {
    private static final Logger log = LoggerFactory.getLogger(GsWsrJobImpl.class);

    /**
     * Supplies the host name and the DB role map; the port from that map goes into the record file
     * path.
     */
    @Autowired
    private AgentConfig agentConfig;

    /**
     * Name of the record file, stored under <folder>/<host>[-<port>]/.
     */
    private static final String WSR_RECORD_FILE_NAME = "lastReportTime.dat";
    private static final Integer DEFAULT_PERIOD = 30; // wsr默认取前一个周期到当前的数据
    private static final String DEFAULT_WSR_OUT_DIR = System.getenv("GAUSSTMP"); //wsr默认放在gauss的临时目录下
    private static final String END_TIME_KEY = "--end-time=";
    private static final String BEGIN_TIME_KEY = "--begin-time=";
    private static final String OUT_DIR_KEY = "--outDir=";
    private static final String WSR_DATETIME_FORMAT="yyyyMMdd HH:mm:ss";
    private static final String DIR_DATE_FORMAT="yyyyMMdd";
    /**
     * Shared by the command arguments and the record file. A saved end that does not match this
     * pattern makes parseDate return null, and the job then acts as if it had never run.
     */
    private static DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern(WSR_DATETIME_FORMAT);
    private static DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern(DIR_DATE_FORMAT);
    /**
     * Given to newly created report folders, the report archive and error files.
     */
    private static Set<PosixFilePermission> wsr_permissions = PosixFilePermissions.fromString("rwxr-xr-x");

    @Override
    public String getJobName() {
        return Constants.JOB_GSWSR;
    }

    @Override
    public String cmd() {
        return "gs_wsr";
    }

    /**
     * Returns an empty list without running anything when the next window would end after now.
     * Otherwise it returns the output of the last command that ran.
     */
    @Override
    protected List<String> executeCmd() {
        List<String> cmdStrList = new ArrayList<>();
        cmdStrList.add(cmd());
        cmdStrList.add("-t");
        cmdStrList.add("report");

        // Holds begin at index 0, end at index 1 and, when a folder is configured, outDir at index
        // 2; later steps read and replace these by index.
        List<String> cmdExtParams = genExternalParam();
        if (CollectionUtils.isEmpty(cmdExtParams)) {
            log.info("未满一个报告周期，无需生成新的wsr报告.");
            return Collections.emptyList();
        }
        log.info(StringUtils.collectionToCommaDelimitedString(cmdExtParams));

        cmdStrList.addAll(cmdExtParams);

        List<String> cmdResult = executeCmd(cmdStrList);
        // The first output line carries the status. A connection failure records nothing, so the
        // same window is tried again on the next run.
        if (cmdResult.get(0).startsWith(Constants.CMD_RESULT_OK)) {
            //成功，记录一下最后end时间
            recordLastEndTime(cmdExtParams);
        } else if (isConnectFailed(cmdResult)) {
            //数据库不能连接
            log.warn("WSR FAILED caused by connection failed!");
        } else if (isWsrDataMissing(cmdResult)) {

            // Read again here because genExternalParam keeps its period local; a missing value
            // falls back to 30 minutes.
            Integer periodTime = CollectionUtils.isEmpty(externalParams) ? null : (Integer) externalParams.get(Constants.PERIOD_TIME_KEY);
            periodTime = (periodTime == null) ? DEFAULT_PERIOD : periodTime;

            // Recovers the end that just failed from its --end-time= argument, so each retry moves
            // one period past it.
            String lastEndTimeStr = getLastDateTimeStrFromText(cmdExtParams.get(1));
            Date currentDateTime = DateUtil.currDateTime();
            Date lastEndTime = parseDate(lastEndTimeStr);

            do {
                //再重试一次
                log.info("Failed to build wsr data, do retry...");
                // Only the end is moved and index 0 keeps the first begin, so each retry covers a
                // longer window. With period 30, a failed end of 11:30:00 gives 12:00:00, then
                // 12:30:00, stopping once the end passes now.
                Date endTime = genEndTime(periodTime, lastEndTime, currentDateTime);
                if (endTime.after(currentDateTime)) {
                    //超过当前时间，不再处理
                    break;
                }
                lastEndTime = endTime;
                cmdExtParams.set(1, END_TIME_KEY + format(endTime));
                cmdResult = retry(cmdExtParams);
            } while (isWsrDataMissing(cmdResult));
            // This is recorded even when the loop stopped on the time limit, so the next run
            // starts after the last end that was tried. A lost connection records nothing, so the
            // next run retries the same window.
            if (!isConnectFailed(cmdResult)) {
                recordLastEndTime(cmdExtParams);
            }
            return cmdResult;
        } else {
            // Any other failure writes the output to an error file and still records the window,
            // so the next run moves past it instead of retrying it.
            recordErrorInfo(cmdExtParams, cmdResult);
            recordLastEndTime(cmdExtParams);
        }

        return cmdResult;
    }

    /**
     * Rebuilds the same gs_wsr -t report command with the given arguments; only the missing-data
     * loop uses it.
     */
    private List<String> retry(List<String> cmdExtParams) {
        List<String> cmdStrList = new ArrayList<>();
        cmdStrList.add(cmd());
        cmdStrList.add("-t");
        cmdStrList.add("report");
        cmdStrList.addAll(cmdExtParams);
        return executeCmd(cmdStrList);
    }

    /**
     * True when any non-empty output line contains the code GS-00332; null or empty lines are
     * skipped.
     */
    private boolean isConnectFailed(List<String> cmdResult) {
        boolean connectionFailed = false;
        for (int i = 0; i < cmdResult.size(); i++) {
            if (StringUtils.isEmpty(cmdResult.get(i))) {
                continue;
            }
            if (cmdResult.get(i).contains("GS-00332")) {
                connectionFailed = true;
                break;
            }
        }
        return connectionFailed;
    }

    /**
     * Only lines containing htm, in any case, are checked. Each match of wsr followed by two
     * numbers sets the flag when the numbers are equal: wsr 12 12 sets it, while wsr 12 13 does
     * not.
     */
    private boolean isWsrDataMissing(List<String> cmdResult) {
        boolean isDataMissing = false;
        for (int i = 0; i < cmdResult.size(); i++) {
            if (StringUtils.isEmpty(cmdResult.get(i))) {
                continue;
            }
            if (cmdResult.get(i).toLowerCase().contains("htm")) {
                Pattern pattern = Pattern.compile("(wsr [\\d]?[\\d]* [\\d]?[\\d]*)", Pattern.DOTALL);
                Matcher matcher = pattern.matcher(cmdResult.get(i));
                while (matcher.find()) {
                    String wsrCmdStr = matcher.group();
                    String[] arr = wsrCmdStr.split("\\s+");
                    if (arr.length == 3 && arr[1].equals(arr[2])) {
                        isDataMissing = true;
                    }
                }
            }
        }
        return isDataMissing;
    }

    /**
     * Uses the configured folder, or GAUSSTMP without one. If both are missing nothing is written,
     * and the next run acts as the first.
     */
    private void recordLastEndTime(List<String> cmdExtParams) {
        String outDir = null;
        if (!CollectionUtils.isEmpty(externalParams)) {
            outDir = (String) externalParams.get(Constants.OUT_DIR_KEY);
        }
        String wsrOutDir = (StringUtils.isEmpty(outDir)) ? DEFAULT_WSR_OUT_DIR : outDir;

        if (!StringUtils.isEmpty(wsrOutDir)) {
            String fullPath = getFullPath(wsrOutDir);
            FileUtil.writeUtf8String(genLastEndTimeFileContent(cmdExtParams), fullPath);
        }

    }

    /**
     * The folder comes from the outDir argument, so the error file lands in the host/date
     * subfolder rather than the configured root.
     */
    private void recordErrorInfo(List<String> cmdExtParams, List<String> cmdResult) {
        String outDir = null;
        int outDirInx = 2; // 如果有outDir参数，则位于下标2
        if (cmdExtParams.size() > outDirInx && !StringUtils.isEmpty(cmdExtParams.get(outDirInx))) {
            outDir = cmdExtParams.get(outDirInx).replaceAll(OUT_DIR_KEY, "");
        }
        String wsrOutDir = (StringUtils.isEmpty(outDir)) ? DEFAULT_WSR_OUT_DIR : outDir;
        // With no folder the error file is skipped, as the record file is.
        if (StringUtils.isEmpty(wsrOutDir)) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(wsrOutDir);
        if (!wsrOutDir.endsWith("/")) {
            sb.append("/");
        }
        // The keys are removed, and spaces and colons become dashes. For example, begin D 10:30:01
        // and end D 11:30:00 give D-10-30-01_D-11-30-00_error.txt.
        String fileName = cmdExtParams.get(0) + "_"
                + cmdExtParams.get(1);
        fileName = fileName.replaceAll("--begin-time=|--end-time=", "").replaceAll("\\s|:", "-") + "_error.txt";
        sb.append(fileName);
        String errorFileFullPath = sb.toString();
        FileUtil.writeUtf8Lines(cmdResult, errorFileFullPath);
        com.huawei.hpc.common.util.FileUtil.updatePermissions(errorFileFullPath, wsr_permissions, true);
    }

    /**
     * Returns the output unchanged in every case; its only effect is setting permissions on the
     * first archive path found.
     */
    @Override
    protected Object parseResult(List<String> cmdResult) {
        // A failed status, or an output holding only the status line, has no archive to look for.
        if (!cmdResult.get(0).startsWith(Constants.CMD_RESULT_OK) || cmdResult.size() <= 1) {
            return cmdResult;
        }

        String outDir = null;
        if (!CollectionUtils.isEmpty(externalParams)) {
            outDir = (String) externalParams.get(Constants.OUT_DIR_KEY);
        }
        if (StringUtils.isEmpty(outDir)) {
            return cmdResult;
        }

        // Index 0 is the status line. The path is cut from the configured folder up to and
        // including tar.gz, which is 6 characters. posStart > -1 is checked because a -1 start
        // would make the tar.gz search begin at the start of the line.
        for (int i = 1; i < cmdResult.size(); i++) {
            String lineStr = cmdResult.get(i);
            int posStart = lineStr.indexOf(outDir);
            int posEnd = lineStr.indexOf("tar.gz", posStart);
            if (posEnd > posStart && posStart > -1) {
                String wsrFilePath = lineStr.substring(posStart, posEnd + 6);

                com.huawei.hpc.common.util.FileUtil.updatePermissions(wsrFilePath, wsr_permissions, true);

                break;
            }
        }
        return cmdResult;
    }

    /**
     * With a record, the begin is 30*60-1 seconds before the last end, whatever periodTime is.
     * Without one, it is (period + 30) minutes minus one second before now, which is 3599 seconds
     * with the default period.
     */
    private Date genBeginTime(Integer periodTime, Date lastEndTime, Date currDateTime) {
        Date beginTime;
        if (lastEndTime != null) {
            // 向前推30分-1秒所得时间, 例如：上次收集到：20220402 11:00:00
            // 当前结束时间是20220402 11:30:00 开始时间向前30分
            // 所以当前开始时间是20220402 10:30:00
            beginTime = DateUtil.second(lastEndTime, -(30 * 60 - 1));
        } else { //如果从未生成过报告, 以当前(秒精度)向前推此周期的时间为开始时间
            beginTime = DateUtil.second(currDateTime, -((periodTime + DEFAULT_PERIOD) * 60 - 1));
        }
        return beginTime;
    }

    /**
     * A last end of 11:00:00 with period 30 gives 11:30:00; genExternalParam skips the run while
     * that is still in the future.
     */
    private Date genEndTime(Integer periodTime, Date lastEndTime, Date currDateTime) {
        Date endTime;
        if (lastEndTime != null) {
            // 上次结束时间加一个周期(分钟)作为本次结束时间
            endTime = DateUtil.minute(lastEndTime, periodTime);
        } else {
            //如果从未生成过报告, 以当前作为结束时间
            endTime = currDateTime;
        }
        return endTime;
    }

    /**
     * java.util.Date转字符串日期时间
     *
     * @param date java.util.Date
     * @return 日期时间字符串
     */
    private static String format(Date date) {
        // Converts through the system default time zone, so the string is local wall-clock time.
        LocalDateTime ldt = Instant.ofEpochMilli(date.getTime())
                .atZone(ZoneId.systemDefault()).toLocalDateTime();
        return DATETIME_FORMAT.format(ldt);
    }

    /**
     * java.util.Date转字符串日期
     *
     * @param date java.util.Date
     * @return 日期字符串
     */
    private static String formatDate(Date date) {
        LocalDateTime ldt = Instant.ofEpochMilli(date.getTime())
                .atZone(ZoneId.systemDefault()).toLocalDateTime();
        return DATE_FORMAT.format(ldt);
    }

    /**
     * Any parse exception, including one for null, yields false.
     */
    private static boolean isDate(String date) {
        try {
            DATETIME_FORMAT.parse(date);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * May stay null, in which case every reader falls back to the defaults. The PERIOD_TIME_KEY
     * value must be an Integer and the OUT_DIR_KEY value a String, or the casts throw.
     */
    private Map<String, Object> externalParams;

    @Override
    public void setExternalParam(Map<String, Object> externalParams) {
        this.externalParams = externalParams;
    }

    /**
     * With no record, at 12:00:00 and period 30, this gives begin 11:00:01 and end 12:00:00. The
     * report folder is <outDir>/<host>/<yyyyMMdd of end>, and it gets permissions only when newly
     * made.
     */
    private List<String> genExternalParam() {
        log.info("ExternalParams :{}", externalParams);
        Integer periodTime = null;
        String outDir = null;
        if (!CollectionUtils.isEmpty(externalParams)) {
            periodTime = (Integer) externalParams.get(Constants.PERIOD_TIME_KEY);
            outDir = (String) externalParams.get(Constants.OUT_DIR_KEY);
        }
        periodTime = (periodTime == null) ? DEFAULT_PERIOD : periodTime;

        Date currentDateTime = DateUtil.currDateTime();
        Date lastEndTime = parseDate(getLastEndTimeStr(outDir));
        Date beginTime = genBeginTime(periodTime, lastEndTime, currentDateTime);
        Date endTime = genEndTime(periodTime, lastEndTime, currentDateTime);
        // Less than one period has passed since the recorded end, so the caller skips the run.
        if (endTime.after(currentDateTime)) {
            return Collections.emptyList();
        }
        List<String> params = new ArrayList<>();
        //格式：yyyyMMdd HH:mm:ss
        params.add(BEGIN_TIME_KEY + format(beginTime));
        params.add(END_TIME_KEY + format(endTime));

        if (!StringUtils.isEmpty(outDir)) {
            String outDirWithHostName = getOutDirWithHostNameAndDate(outDir, endTime);
            if (!FileUtil.exist(outDirWithHostName)) {
                FileUtil.mkdir(outDirWithHostName);
                com.huawei.hpc.common.util.FileUtil.updatePermissions(outDirWithHostName, wsr_permissions, true);
            }
            params.add(OUT_DIR_KEY + outDirWithHostName);
        }
        return params;
    }

    /**
     * Joins the begin and end arguments with a space and leaves outDir out; fewer than two
     * arguments give an empty string.
     */
    private String genLastEndTimeFileContent(List<String> paramsList) {
        if (!CollectionUtils.isEmpty(paramsList) && paramsList.size() > 1) {
            return paramsList.get(0) + " " + paramsList.get(1);
        } else {
            return "";
        }
    }

    /**
     * Returns null when no folder is known or the record file does not exist.
     */
    private String getLastEndTimeStr(String outDir) {
        String wsrOutDir = (StringUtils.isEmpty(outDir)) ? DEFAULT_WSR_OUT_DIR : outDir;

        if (!StringUtils.isEmpty(wsrOutDir)) {
            String fullPath = getFullPath(wsrOutDir);

            if (FileUtil.exist(fullPath)) {
                String content = FileUtil.readString(fullPath, "UTF-8");
                return getLastDateTimeStrFromText(content);
            }
        }
        return null;
    }

    /**
     * Takes everything after the first --end-time=, drops double quotes and trims. It works both
     * on record text such as --begin-time=D 10:30:01 --end-time=D 11:30:00, giving D 11:30:00, and
     * on a single end argument.
     */
    private String getLastDateTimeStrFromText(String content) {
        if (!StringUtils.isEmpty(content)) {
            int startPos = content.indexOf(END_TIME_KEY);
            if (startPos > -1) {
                return content.substring(startPos + END_TIME_KEY.length()).replaceAll("\"", "").trim();
            }
        }
        return null;
    }


    /**
     * 获得lastReportTime.dat文件全路径
     *
     * @param wsrOutDir wsr生成报告路径
     * @return lastReportTime.dat文件全路径
     */
    private String getFullPath(final String wsrOutDir) {
        // Folder /data/wsr, host node1 and port 1611 give /data/wsr/node1-1611/lastReportTime.dat,
        // and without a port the subfolder is just node1. Report folders use the host without the
        // port, so the two paths differ.
        StringBuilder sb = new StringBuilder();
        sb.append(wsrOutDir);
        if (!wsrOutDir.endsWith("/")) {
            sb.append("/");
        }
        String port = agentConfig.getDbRoleMap().get(Constants.CURR_DB_PORT_STR_KEY);
        sb.append(agentConfig.getCurrentHostName());
        if (!StringUtils.isEmpty(port)) {
            sb.append("-").append(port);
        }
        sb.append("/");
        sb.append(WSR_RECORD_FILE_NAME);
        String fullPath = sb.toString();
        return fullPath;
    }

    /**
     * 获取主机名称+日期作为子路径, wsr的输出需要在用户自定义路径+主机名+日期路径下
     *
     * @param outDir 用户自定义路径
     * @param currentDateTime 当前窗口器结束时间(或当前时间)
     * @return 带主机名和日期的输出路径
     */
    private String getOutDirWithHostNameAndDate(final String outDir, final Date currentDateTime) {
        // Folder /data/wsr and host node1 give /data/wsr/node1/ followed by the yyyyMMdd day of
        // the given time.
        StringBuilder sb = new StringBuilder();
        sb.append(outDir);
        if (!outDir.endsWith("/")) {
            sb.append("/");
        }
        sb.append(agentConfig.getCurrentHostName());
        sb.append("/").append(formatDate(currentDateTime));
        return sb.toString();
    }

    /**
     * Returns null for empty or unparsable text, which the callers treat as no earlier window.
     */
    private Date parseDate(String dateStr) {
        if (!StringUtils.isEmpty(dateStr) && isDate(dateStr)) {
            return DateUtil.dateTime(dateStr, WSR_DATETIME_FORMAT);
        }
        return null;
    }
}
