/*
 * Builds and collects periodic database WSR reports through a command-line client. Each run reads
 * the last report window from lastReportTime.dat, works out the next window, and returns early if
 * a full period has not yet passed, uploading any report files left over from earlier runs.
 * Otherwise it queries snapshots in the window, runs a wsr command by snapshot IDs or by
 * timestamps, and records the window. The result lines carry a "Report output file: " entry, which
 * parseResult later uses to upload that file to the server. The working directory under
 * user.dir/wsr/ holds the reports, error files and the record file.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.huawei.hpc.common.util.DateUtil;
import com.huawei.hpc.monitor.agent.config.AgentConfig;
import com.huawei.hpc.monitor.agent.config.Constants;
import com.huawei.hpc.monitor.entity.wsr.WsrSnapDTO;

import java.io.File;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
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
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * @Description: Wsr Report
 */
@Component(Constants.JOB_GSWSR)
public class GsWsrSqlJobImpl extends AbstractZSqlJob {
    private static final Logger log = LoggerFactory.getLogger(GsWsrSqlJobImpl.class);

    /**
     * Matches a yyyyMMdd HH:mm:ss timestamp anywhere in a query result line; its first hit becomes
     * the snapshot time string.
     */
    private static final Pattern SNAP_TIME_PATTERN = Pattern.compile(
            "(((19|20)[0-9]{2})(0?[1-9]|1[012])(0?[1-9]|[12][0-9]|3[01]) ([01]?[0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9])",
            Pattern.DOTALL);
    /**
     * Finds a run of seven or eight digits; for report names built by getWsrFileNameByDateStr the
     * first hit is the leading yyyyMMdd part.
     */
    private static final Pattern YYYYMMDD_PATTERN = Pattern.compile("[\\d]?[\\d]{7,7}", Pattern.DOTALL);
    private static final Pattern SNAP_ID_PATTERN = Pattern.compile("[\\d]?[\\d]*", Pattern.DOTALL);

    private static final String WSR_RECORD_FILE_NAME = "lastReportTime.dat";

    /**
     * Report period in minutes, used when the external params give no PERIOD_TIME_KEY value.
     */
    private static final Integer DEFAULT_PERIOD = 30;

    private static final String END_TIME_KEY = "--end-time=";
    private static final String BEGIN_TIME_KEY = "--begin-time=";
    private static final String ERROR_FILE_SUFFIX = "_error.txt";

    private static final String REPORT_OUT_FILE_NAME = "Report output file: ";

    /**
     * Chunk size in bytes (5 MiB) for the streamed upload request.
     */
    private static final int MAX_REPORT_SIZE_ALLOW = 1024 * 1024 * 5;


    private static final String WSR_DATETIME_FORMAT = "yyyyMMdd HH:mm:ss";
    private static final String WSR_SNAP_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DIR_DATE_FORMAT = "yyyyMMdd";
    private static DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern(WSR_DATETIME_FORMAT);
    private static DateTimeFormatter SNAP_DATETIME_FORMAT = DateTimeFormatter.ofPattern(WSR_SNAP_DATETIME_FORMAT);
    private static DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern(DIR_DATE_FORMAT);

    @Autowired
    private AgentConfig agentConfig;

    private Map<String, Object> externalParams;

    @Autowired
    @Qualifier("defaultCmdJob")
    private DefaultSimpleCmdJob defaultCmdJob;

    /**
     * Resolved once at class load to user.dir plus "/wsr/"; for user.dir "/opt/agent" it becomes
     * "/opt/agent/wsr/". Every file path in this class starts from it and relies on its trailing
     * slash.
     */
    private static String DEFAULT_WSR_OUT_DIR;

    static {
        DEFAULT_WSR_OUT_DIR = System.getProperty("user.dir");
        StringBuilder tmpStrSb = new StringBuilder();
        tmpStrSb.append(DEFAULT_WSR_OUT_DIR);

        if (!DEFAULT_WSR_OUT_DIR.endsWith("/")) {
            tmpStrSb.append("/");
        }
        tmpStrSb.append("wsr")
                .append("/");
        DEFAULT_WSR_OUT_DIR = tmpStrSb.toString();
    }

    @Override
    public String getJobName() {
        return Constants.JOB_GSWSR;
    }

    /**
     * Uses external params set by setExternalParam before the run.
     */
    @Override
    protected List<String> executeCmd() {
        // The period comes from externalParams as an Integer; a missing map, missing key or null
        // value all fall back to 30 minutes.
        Integer periodTime = null;
        if (!CollectionUtils.isEmpty(externalParams)) {
            periodTime = (Integer) externalParams.get(Constants.PERIOD_TIME_KEY);
        }

        periodTime = periodTime == null ? DEFAULT_PERIOD : periodTime;

        //1 获取当前时间
        Date currentDateTime = DateUtil.currDateTime();
        //2 获取上次生成WSR的时间
        Date lastEndTime = parseDate(getLastEndTimeStr());
        //3 确定开始时间
        Date beginTime = genBeginTime(lastEndTime);

        //4 根据时间间隔确定结束时间
        Date endTime = genEndTime(periodTime, beginTime, currentDateTime);

        //5 时间判断 是否生成报告
        if (endTime.after(currentDateTime)) {
            log.info("未满一个报告周期，无需生成新的wsr报告.");

            uploadHistoricWsrFile();

            return Collections.emptyList();
        }

        //6 查询时间段内指定间隔的快照点
        List<WsrSnapDTO> snapList = getWsrListResult(format(beginTime), periodTime);

        //7 找到快照ID 并构造SQL
        List<String> cmdExtParams = new ArrayList<>();
        String reportSqlStr;
        // With no snapshot or a single snapshot there is no ID range, so the report is asked for
        // by timestamps from begin to begin plus period.
        if (CollectionUtils.isEmpty(snapList) || snapList.size() <= 1) {
            Date reportEndTime = DateUtil.minute(beginTime, periodTime);
            reportSqlStr = getReportSqlStr(beginTime, reportEndTime, cmdExtParams);
        } else {
            // The list is sorted by SNAP_TIME ascending, so the first and last entries span the
            // whole window.
            WsrSnapDTO beginSnap = snapList.get(0);
            WsrSnapDTO endSnap = snapList.get(snapList.size() - 1);
            reportSqlStr = getReportSqlStr(beginSnap, endSnap, cmdExtParams);
        }

        // Creates the output directory only on first use and sets rwxr-xr-x on both it and its
        // parent.
        if (!FileUtil.exist(DEFAULT_WSR_OUT_DIR)) {
            FileUtil.mkdir(DEFAULT_WSR_OUT_DIR);
            com.huawei.hpc.common.util.FileUtil.updatePermissions(
                    Paths.get(DEFAULT_WSR_OUT_DIR).getParent(),
                    PosixFilePermissions.fromString("rwxr-xr-x"), true);
            com.huawei.hpc.common.util.FileUtil.updatePermissions(
                    DEFAULT_WSR_OUT_DIR,
                    PosixFilePermissions.fromString("rwxr-xr-x"), false);
        }
        //8 构造命令
        List<String> cmdStrList = constructCmdStrList(reportSqlStr);

        //9 命令执行
        List<String> cmdResult = executeCmd(cmdStrList);
        // Appended after execution so the report SQL appears in the returned lines; this reads
        // cmdResult as a mutable list.
        cmdResult.add("Report SQL: " + reportSqlStr);

        //10.结果校验
        String outFileName;
        // Success is judged only by the first result line starting with Constants.CMD_RESULT_OK.
        if (cmdResult.get(0).startsWith(Constants.CMD_RESULT_OK)) {
            //11.成功则回写文件，更新结束时间
            recordLastEndTime(cmdExtParams);
            cmdResult.add(REPORT_OUT_FILE_NAME + cmdExtParams.get(2));
        } else if (isConnectFailed(cmdResult)) {
            log.warn("WSR FAILED caused by connection failed!");
        } else {
            //12.失败则记录错误信息
            outFileName = recordErrorInfo(cmdExtParams, cmdResult);
            recordLastEndTime(cmdExtParams);
            cmdResult.add(REPORT_OUT_FILE_NAME + outFileName);
        }
        return cmdResult;
    }

    /**
     * Scans every line and stops at the first one containing "GS-00332"; empty or null lines are
     * skipped.
     */
    private boolean isConnectFailed(List<String> cmdResult) {
        boolean connectionFailed = false;
        for (int i = 0; i < cmdResult.size(); i++) {
            if (!StringUtils.isEmpty(cmdResult.get(i)) && cmdResult.get(i).contains("GS-00332")) {
                connectionFailed = true;
                break;
            }
        }
        return connectionFailed;
    }

    /**
     * Overwrites lastReportTime.dat with "--begin-time=<begin> --end-time=<end>".
     * getLastDateTimeStrFromText reads the end value back.
     */
    private void recordLastEndTime(List<String> cmdExtParams) {
        String wsrOutDir = DEFAULT_WSR_OUT_DIR;
        if (!StringUtils.isEmpty(wsrOutDir)) {
            String fullPath = getFullPath(wsrOutDir);
            FileUtil.writeUtf8String(genLastEndTimeFileContent(cmdExtParams), fullPath);
        }
    }

    private String recordErrorInfo(List<String> cmdExtParams, List<String> cmdResult) {
        String wsrOutDir = DEFAULT_WSR_OUT_DIR;
        StringBuilder sb = new StringBuilder();
        sb.append(wsrOutDir);
        // Whitespace and colons are removed from both times, so "yyyyMMdd HH:mm:ss" values yield
        // yyyyMMddHHmmss_yyyyMMddHHmmss_error.txt.
        String fileName = (cmdExtParams.get(0) + "_" + cmdExtParams.get(1)).replaceAll("\\s|:", "") + ERROR_FILE_SUFFIX;
        sb.append(fileName);
        String errorFileFullPath = sb.toString();
        FileUtil.writeUtf8Lines(cmdResult, errorFileFullPath);
        return errorFileFullPath;
    }

    @Override
    protected List<String> parseResult(List<String> cmdResult) {
        for (int i = 0; i < cmdResult.size(); i++) {
            String lineStr = cmdResult.get(i);
            int pos = lineStr.indexOf(REPORT_OUT_FILE_NAME);
            if (pos > -1) {
                String wsrFilePath = lineStr.replace(REPORT_OUT_FILE_NAME, "").trim();
                if (!StringUtils.isEmpty(wsrFilePath)) {
                    this.uploadWsrFileToServer(wsrFilePath);
                }
                break;
            }
        }
        return cmdResult;
    }

    /**
     * Picks the later of the recorded end time and DateUtil.currMinDateTime(); a missing or
     * unparsable record falls back to that lower bound.
     */
    private Date genBeginTime(Date lastEndTime) {
        Date allowMinDate = DateUtil.currMinDateTime();
        Date beginTime;
        if (lastEndTime != null &&
                lastEndTime.after(allowMinDate)) {
            beginTime = lastEndTime;
        } else {
            beginTime = allowMinDate;
        }
        return beginTime;
    }

    /**
     * Because genBeginTime never returns null, the currDateTime branch is not taken from
     * executeCmd. The extra minute gives snapshots at the window's edge time to exist before the
     * window is due.
     */
    private Date genEndTime(Integer periodTime, final Date lastEndTime, Date currDateTime) {
        Date endTime;
        if (lastEndTime != null) {
            endTime = DateUtil.minute(lastEndTime, periodTime + 1);
        } else {
            endTime = currDateTime;
        }
        return endTime;
    }

    private static String format(Date date) {
        LocalDateTime ldt = Instant.ofEpochMilli(date.getTime())
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
        return DATETIME_FORMAT.format(ldt);
    }

    private static String formatSnapTime(Date date) {
        LocalDateTime ldt = Instant.ofEpochMilli(date.getTime())
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
        return SNAP_DATETIME_FORMAT.format(ldt);
    }

    private static String formatDate(Date date) {
        LocalDateTime ldt = Instant.ofEpochMilli(date.getTime())
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
        return DATE_FORMAT.format(ldt);
    }

    /**
     * Accepts only strings that fully parse as yyyyMMdd HH:mm:ss; anything else, including null,
     * returns false.
     */
    private static boolean isDate(final String date) {
        try {
            DATETIME_FORMAT.parse(date);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void setExternalParam(Map<String, Object> externalParam) {
        this.externalParams = externalParam;
    }

    /**
     * With fewer than two entries it returns an empty string, which leaves a record that later
     * yields no end time.
     */
    private String genLastEndTimeFileContent(List<String> paramsList) {
        if (!CollectionUtils.isEmpty(paramsList) && paramsList.size() > 1) {
            return new StringBuilder()
                    .append(BEGIN_TIME_KEY)
                    .append(paramsList.get(0))
                    .append(" ")
                    .append(END_TIME_KEY)
                    .append(paramsList.get(1))
                    .toString();
        }
        return "";
    }

    /**
     * Returns null when the record file is absent or has no end-time key; genBeginTime then uses
     * its lower bound.
     */
    private String getLastEndTimeStr() {
        String wsrOutDir = DEFAULT_WSR_OUT_DIR;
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
     * Takes everything after "--end-time=", drops double quotes and trims, so a value written by
     * recordLastEndTime comes back as yyyyMMdd HH:mm:ss.
     */
    private String getLastDateTimeStrFromText(String content) {
        if (!StringUtils.isEmpty(content)) {
            int startPos = content.indexOf(END_TIME_KEY);
            if (startPos > -1) {
                return content.substring(startPos + END_TIME_KEY.length())
                        .replaceAll("\"", "")
                        .trim();
            }
        }
        return null;
    }


    private String getFullPath(final String wsrOutDir) {
        StringBuilder sb = new StringBuilder();
        sb.append(wsrOutDir);
        sb.append(WSR_RECORD_FILE_NAME);
        return sb.toString();
    }

    private Date parseDate(String dateStr) {
        if (!StringUtils.isEmpty(dateStr) &&
                isDate(dateStr)) {
            return DateUtil.dateTime(dateStr, WSR_DATETIME_FORMAT);
        }
        return null;
    }

    @Override
    protected String getSceneName() {
        return "wsr";
    }

    @Override
    protected String getSelectSql() {
        return null;
    }

    @Override
    protected String getSqlType() {
        return null;
    }

    @Override
    protected String getMeterName() {
        return null;
    }

    @Override
    protected String getMeterDescription() {
        return null;
    }

    /**
     * Runs the snapshot query and turns each result line holding both a timestamp and an ID match
     * into a WsrSnapDTO. Lines without a timestamp, such as headers, are skipped. A failed query
     * gives an empty list, which makes executeCmd fall back to a time-based report.
     */
    private List<WsrSnapDTO> getWsrListResult(String lastEndTime, int period) {
        List<String> cmdStrList = constructCmdStrList(getWsrListSqlStr(lastEndTime, period));
        List<String> cmdResult = executeCmd(cmdStrList);
        if (cmdResult.get(0).startsWith(Constants.CMD_RESULT_OK)) {
            List<WsrSnapDTO> wsrSnapList = new ArrayList<>();
            for (int i = 0; i < cmdResult.size(); i++) {
                Matcher snapTimeMatcher = SNAP_TIME_PATTERN.matcher(cmdResult.get(i));
                Matcher snapIdMatcher = SNAP_ID_PATTERN.matcher(cmdResult.get(i));
                if (snapTimeMatcher.find() && snapIdMatcher.find()) {
                    WsrSnapDTO snapDto = new WsrSnapDTO();
                    snapDto.setSnapIdStr(snapIdMatcher.group());
                    snapDto.setSnapTimeStr(snapTimeMatcher.group());
                    wsrSnapList.add(snapDto);
                }
            }
            return wsrSnapList;
        }
        return Collections.emptyList();
    }

    /**
     * Arguments are passed to the base class's cmd() as "/ as sysdba -c <sql>", with the SQL as
     * one argument.
     */
    private List<String> constructCmdStrList(String sqlStr) {
        List<String> cmdStrList = new ArrayList<>();
        cmdStrList.add(cmd());
        cmdStrList.add("/");
        cmdStrList.add("as");
        cmdStrList.add("sysdba");
        cmdStrList.add("-c");
        cmdStrList.add(sqlStr);
        return cmdStrList;
    }

    /**
     * The snapshot time strings are stored in cmdExtParams, so the recorded window follows the
     * actual snapshots rather than the computed times.
     */
    private String getReportSqlStr(WsrSnapDTO beginSnap, WsrSnapDTO endSnap, List<String> outParams) {
        outParams.add(beginSnap.getSnapTimeStr());
        outParams.add(endSnap.getSnapTimeStr());

        String fileName = getWsrOutputFileName(DEFAULT_WSR_OUT_DIR,
                beginSnap.getSnapTimeStr(), endSnap.getSnapTimeStr());
        outParams.add(fileName);
        StringBuilder sb = new StringBuilder();
        sb.append("wsr ");
        sb.append(" ").append(beginSnap.getSnapIdStr());
        sb.append(" ").append(endSnap.getSnapIdStr());
        sb.append(" '").append(fileName).append("'");
        return sb.toString();
    }

    /**
     * The recorded strings use yyyyMMdd HH:mm:ss while the wsr arguments use yyyy-MM-dd HH:mm:ss.
     */
    private String getReportSqlStr(Date beginTime, Date endTime, List<String> outParams) {
        String beginTimeStr = format(beginTime);
        String endTimeStr = format(endTime);
        String fileName = getWsrOutputFileName(DEFAULT_WSR_OUT_DIR,
                beginTimeStr, endTimeStr);
        outParams.add(beginTimeStr);
        outParams.add(endTimeStr);
        outParams.add(fileName);

        StringBuilder sb = new StringBuilder();
        sb.append("wsr ");
        sb.append(" '").append(formatSnapTime(beginTime)).append("'");
        sb.append(" '").append(formatSnapTime(endTime)).append("'");
        sb.append(" '").append(fileName).append("'");
        return sb.toString();
    }


    private String getWsrListSqlStr(String beginTime, int wsrPeriod) {
        // Subtracting one second and then adding (period + 1) * 60 + 1 seconds puts the upper
        // bound exactly period + 1 minutes after beginTime. With period 30 that is 31 minutes
        // later. The lower bound is strict, so a snapshot at exactly beginTime is excluded.
        Date beginDateTime = DateUtil.second(parseDate(beginTime), -1);
        Date endDateTime = DateUtil.second(beginDateTime, (wsrPeriod + 1) * 60 + 1);

        StringBuilder sb = new StringBuilder();
        sb.append("select SNAP_ID,to_char(SNAP_TIME, 'yyyymmdd hh24:mi:ss') as SNAP_TIME_STR from adm_hist_snapshot ");
        sb.append("where SNAP_TIME > to_date('")
                .append(beginTime)
                .append("','yyyymmdd hh24:mi:ss')");
        sb
                .append(" and SNAP_TIME < to_date('")
                .append(format(endDateTime))
                .append("','yyyymmdd hh24:mi:ss')");
        sb.append(" order by SNAP_TIME asc;");
        return sb.toString();
    }

    private String getWsrOutputFileName(String wsrOutDir, String beginDateStr, String endDateStr) {
        StringBuilder sb = new StringBuilder();
        sb.append(wsrOutDir);
        if (!wsrOutDir.endsWith("/")) {
            sb.append("/");
        }
        sb.append(getWsrFileNameByDateStr(beginDateStr, endDateStr));
        return sb.toString();
    }

    /**
     * Example: "yyyyMMdd HH:mm:ss" values for begin and end become
     * yyyyMMddHHmmss_yyyyMMddHHmmss.html once spaces and colons are removed.
     */
    private String getWsrFileNameByDateStr(String beginDateStr, String endDateStr) {
        StringBuilder sb = new StringBuilder();
        sb.append(beginDateStr).append("_").append(endDateStr).append(".html");
        return sb.toString().replaceAll("\\s|:", "");
    }

    private HttpResponse uploadWsrFileToServer(String fullFileName) {
        File file = FileUtil.file(fullFileName);
        return this.uploadWsrFileToServer(file);
    }

    /**
     * Errors are logged and swallowed, and the response is null if the request itself failed. A
     * file that is not confirmed is kept, so a later uploadHistoricWsrFile run retries it.
     */
    private HttpResponse uploadWsrFileToServer(File file) {

        //在上传前设置为允许其它用户读
        checkFilePrivilege(file.getAbsolutePath());

        HttpResponse httpResponse = null;
        try {
            log.info("Start to upload the file {} to server............",
                    file.getName());
            String uploadUrl = agentConfig.getServerUrl() + "/api/v1/upload";
            Map<String, Object> params = new HashMap<>();
            params.put("storeFileName", getOutDirWithHostNamePortAndDate(file.getName()));
            params.put("sourceHostName", agentConfig.getCurrentHostName());
            params.put("uploadFile", file);
            HttpRequest httpRequest = HttpRequest.post(uploadUrl)
                    .setChunkedStreamingMode(MAX_REPORT_SIZE_ALLOW)
                    .form(params);
            httpResponse = httpRequest.execute();
            // Only a body of exactly "success" counts as uploaded and triggers local deletion.
            if ("success".equals(httpResponse.body())
            ) {
                //delete the file.
                boolean isDel = FileUtil.del(file);
                log.info("Delete result {}.", isDel);
                if (!isDel) {
                    //删除失败
                    log.info("Cannot delete it , try to move it then delete it.");
                    // If the direct delete fails, the file is moved onto a new ".uploaded" file
                    // with overwrite, and that file is deleted.
                    File targetFile = FileUtil.touch(file.getAbsolutePath() + ".uploaded");
                    FileUtil.move(file, targetFile, true);
                    FileUtil.del(targetFile);
                }

                log.info("Uploaded the file {} to server successfully............", file.getName());
            } else {
                log.error("Uploaded the file {} to server Failed............{}",
                        file.getName(), httpResponse.body());
            }
        } catch (Exception e) {
            log.error("An error occurs while processing upload.", e);
        }
        return httpResponse;
    }

    /**
     * Failures are only logged, so the upload still proceeds.
     */
    private void checkFilePrivilege(String fullFileName) {
        try {
            List<String> chmodeCmdList = new ArrayList<>();
            chmodeCmdList.add("chmod");
            chmodeCmdList.add("644");
            chmodeCmdList.add(fullFileName);
            defaultCmdJob.executeCmd(chmodeCmdList);
        } catch (Exception e) {
            log.error("Failed to check the file privilage.", e);
        }
    }

    /**
     * Runs on non-due cycles. It retries every report or error file still in the output directory,
     * which includes files whose earlier upload did not return "success".
     */
    private void uploadHistoricWsrFile() {
        File[] reportFiles = FileUtil.exist(DEFAULT_WSR_OUT_DIR) ? FileUtil.ls(DEFAULT_WSR_OUT_DIR) : null;
        if (reportFiles == null) {
            return;
        }
        for (int i = 0; i < reportFiles.length; i++) {
            if (isWsrReportFile(reportFiles[i])) {
                uploadWsrFileToServer(reportFiles[i]);
            }
        }
    }

    /**
     * Needs a regular file whose name holds a seven- or eight-digit run and ends in .html, .htm or
     * _error.txt. This excludes lastReportTime.dat.
     */
    private boolean isWsrReportFile(File file) {
        if (file == null || !FileUtil.isFile(file)) {
            return false;
        }
        String fileName = FileUtil.getName(file);

        Matcher dateMatcher = YYYYMMDD_PATTERN.matcher(fileName);
        if (dateMatcher.find() && (
                fileName.endsWith(".html")
                        || fileName.endsWith(".htm")
                        || fileName.endsWith(ERROR_FILE_SUFFIX)
        )) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param shortFileName wsr file name.
     * @return return OutDirName with the host name and port and report date.
     */
    private String getOutDirWithHostNamePortAndDate(final String shortFileName) {
        // Uses configured host/port info when present; otherwise it uses the host name plus
        // "-port" from the DB role map, or the bare host name if no port is set.
        StringBuilder sb = new StringBuilder();
        String hostInfo = agentConfig.getCurrentDbHostPortInfo();
        if (StringUtils.isEmpty(hostInfo)) {
            String port = agentConfig.getDbRoleMap().get(Constants.CURR_DB_PORT_STR_KEY);

            sb.append(agentConfig.getCurrentHostName());
            if (!StringUtils.isEmpty(port)) {
                sb.append("-")
                        .append(port);
            }
        } else {
            sb.append(hostInfo);
        }
        sb.append("/")
                .append(getDateStrFromFileName(shortFileName));
        sb.append("/")
                .append(shortFileName);
        return sb.toString();
    }

    /**
     * Falls back to today's date as yyyyMMdd when the name holds no digit run.
     */
    private String getDateStrFromFileName(final String fileName) {
        Matcher dateMatcher = YYYYMMDD_PATTERN.matcher(fileName);
        if (dateMatcher.find()) {
            return dateMatcher.group();
        }
        return formatDate(new Date());
    }

}
