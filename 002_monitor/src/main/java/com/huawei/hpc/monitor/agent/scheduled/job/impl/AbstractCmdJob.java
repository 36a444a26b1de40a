/*
 * Runs an external command for a scheduled job, captures its merged output and hands it to a
 * subclass parser. run() calls the subclass's executeCmd(), which builds arguments and delegates
 * to executeCmd(List, boolean). That method puts a status line at index 0, may wrap the command
 * with sudo, and returns the lines. run() parses them only when the list is non-empty. The class
 * also offers helpers for posting failure output to the server, extracting a GS- code, describing
 * the current instance and parsing non-negative integers.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.huawei.hpc.common.util.RestUtil;
import com.huawei.hpc.monitor.agent.config.AgentConfig;
import com.huawei.hpc.monitor.agent.config.ApplicationContextHelper;
import com.huawei.hpc.monitor.agent.config.Constants;
import com.huawei.hpc.monitor.agent.scheduled.IConfigurerJob;
import com.huawei.hpc.monitor.agent.util.GsCheckLogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 命令执行Job顶层抽象类。
 *
 */
public abstract class AbstractCmdJob implements IConfigurerJob {
    private static final Logger log = LoggerFactory.getLogger(AbstractCmdJob.class);

    /**
     * Looked up through ApplicationContextHelper when each job object is constructed, not per run.
     */
    private RestUtil restUtil = ApplicationContextHelper.getBean(RestUtil.class);

    private AgentConfig agentConfig = ApplicationContextHelper.getBean(AgentConfig.class);

    /**
     * 默认执行周期。
     */
    protected static final long DEFAULT_PERIOD_MINUTES = 5;

    /**
     * 默认执行账号。
     */
    protected static final String DEFAULT_EXECUTOR_NAME = "omm";

    /**
     * 指定待执行的命令。
     * @return 待执行的命令。
     */
    public abstract String cmd();

    @Override
    public void run() {

        log.info("Start to execute job {}, taskName: {}", this.getClass().getSimpleName(), this.getJobName());
        // May be null when a subclass skips the run, as the gs_check jobs do on non-primary nodes.
        List<String> result = this.executeCmd();
        // 飞检日志保存在本地
        if ("gs_check".equals(this.cmd())) {
            // The raw lines, including the status line at index 0, are logged locally together
            // with the current instance description.
            GsCheckLogUtil.print(result, this.getCurrentDbInfo());
        }
        Object dto = null;
        // isEmpty also covers null, so a skipped run logs a null result and parseResult is not
        // called.
        if (!CollectionUtils.isEmpty(result)) {
            dto = this.parseResult(result);
        }
        log.info("End to execute job. result: {}", JSONUtil.toJsonStr(dto));
    }

    @Override
    public void removeMeter() {
        // 默认空实现，子类可根据实际场景覆写
    }

    /**
     * 获取执行命令字符串List。
     * @param cmdStrList 执行命令的参数列表。
     * @return 执行命令字符串List。
     */
    private List<String> wrapperCmdList(List<String> cmdStrList) {
        // With no configured access users, the command runs as the agent's own user; otherwise
        // only the first user in the list is used.
        if (CollectionUtils.isEmpty(agentConfig.getDbAccessUsers())) {
            log.info("Command: {}", cmdStrList);
            return cmdStrList;
        }
        // Example: ["gs_check","-e","os"] with user "u" becomes
        // ["sudo","-u","u","-i","gs_check","-e","os"]; -i runs it in the target user's login
        // shell.
        List<String> sudoCmdStrList = new ArrayList<>();
        sudoCmdStrList.add("sudo");
        sudoCmdStrList.add("-u");
        sudoCmdStrList.add(agentConfig.getDbAccessUsers().get(0));
        sudoCmdStrList.add("-i");
        sudoCmdStrList.addAll(cmdStrList);
        log.info("Command: {}", sudoCmdStrList);
        return sudoCmdStrList;
    }

    /**
     * 根据指定命令执行命令，并返回执行结果。
     * @param cmdStrList 执行命令的参数列表。
     * @param isEchoLine 是否回显行，回显返回大量数据的将很耗性能；否则只返回执行结果
     * @return 命令执行结果。
     */
    protected List<String> executeCmd(List<String> cmdStrList, boolean isEchoLine) {
        List<String> cmdResult = new ArrayList<>();
        // A null or empty list returns a single 400 status line without starting a process.
        if (CollectionUtils.isEmpty(cmdStrList)) {
            cmdResult.add("400:No command specified." + "---" + this.getJobName());
            return cmdResult;
        }
        // Index 0 is a status line and output lines start at index 1. Parsers test index 0 against
        // CMD_RESULT_OK, and the failure branches below overwrite it in place.
        cmdResult.add(Constants.CMD_RESULT_OK + "---" + this.getJobName());
        Process p = null;
        InputStream is = null;
        BufferedReader bs = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(wrapperCmdList(cmdStrList));
            // Merging stderr into stdout lets one reader drain both, so error text also ends up in
            // the result lines.
            processBuilder.redirectErrorStream(true);
            p = processBuilder.start();
            is = p.getInputStream();
            bs = new BufferedReader(new InputStreamReader(is));

            // 先读完输出再等待进程结束，避免输出缓冲区写满导致阻塞
            String line = null;
            // No charset is given, so the platform default decodes the output.
            while ((line = bs.readLine()) != null) {
                if (isEchoLine) {
                    log.info(line);
                }
                cmdResult.add(line);
            }

            p.waitFor();
            // A non-zero exit replaces the status with CMD_RESULT_EXCEPTION, which drops the
            // job-name suffix; the output lines already read are kept.
            if (p.exitValue() != 0) {
                log.warn(Constants.CMD_RESULT_EXCEPTION + "--" + this.getJobName() + ", exitValue="
                        + p.exitValue());
                cmdResult.set(0, Constants.CMD_RESULT_EXCEPTION);
            }
        } catch (IOException | InterruptedException e) {
            log.error("An error occurs while running job " + this.getJobName() + ".", e);
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that waitFor cleared, so the caller's thread still
                // sees the interruption.
                Thread.currentThread().interrupt();
            }
            // For example, a start failure yields "500:Exception::" plus the exception message,
            // followed by any lines read before the failure.
            cmdResult.set(0, "500:Exception::" + e.getMessage());
            return cmdResult;
        } finally {
            if (bs != null) {
                try {
                    bs.close();
                } catch (IOException e) {
                    log.error("An error occurs while close BufferedReader.", e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.error("An error occurs while close InputStream.", e);
                }
            }

            if (p != null) {
                // Ends the process if it is still running, for example after an exception while
                // reading.
                p.destroy();
            }
        }
        return cmdResult;
    }

    /**
     * 根据指定命令执行命令，并返回执行结果。
     * @param cmdStrList 执行命令的参数列表。
     * @return 命令执行结果。
     */
    public List<String> executeCmd(List<String> cmdStrList) {
        // 默认回显
        return executeCmd(cmdStrList, true);
    }

    /**
     * 执行命令并返回执行结果。
     * @return 命令执行结果。
     */
    protected abstract List<String> executeCmd();

    /**
     * 转换命令执行结果。
     * @param cmdResult 待转换的命令执行结果。
     * @return 命令执行结果转换结果。
     */
    protected abstract Object parseResult(List<String> cmdResult);

    @Override
    public Object getRealTimeResult() {
        // Runs and parses synchronously on the caller's thread, without the local gs_check logging
        // that run() does.
        return this.parseResult(this.executeCmd());
    }

    @Override
    public void setExternalParam(Map<String, Object> externalParam) {

    }

    /**
     * 判断当前节点是否主数据库
     * @return 当前节点是否主数据库节点
     */
    protected boolean isPrimaryDBNode() {
        // True only when the role map has an entry for this host name equal to "primary"; an empty
        // map gives false.
        return !CollectionUtils.isEmpty(agentConfig.getDbRoleMap()) && "primary".equals(agentConfig.getDbRoleMap().get(
                agentConfig.getCurrentHostName()));
    }

    /**
     * 通过restful方式，发送结果到服务端
     * @param result 待发送的结果
     */
    protected void postExceptionResultToServer(List<String> result) {
        if (CollectionUtil.isEmpty(result)) {
            return;
        }
        // The report is built from a copy with the DB info line appended, so the caller's list is
        // not modified.
        List<String> exceptionResult = new ArrayList<>();
        exceptionResult.addAll(result);
        exceptionResult.add(getCurrentDbInfo());
        try {
            JSONObject jsonObj = new JSONObject();
            // The first GS- code found in the output, or the job name when none matches.
            jsonObj.put("monitorType", this.getGsErrorCode(result));
            jsonObj.put("monitorSceneName", "Exception");
            jsonObj.put("monitorFloatIp", this.getCurrentDbIpAndPort());
            jsonObj.put("monitorResult", exceptionResult);

            // Any failure in the post is caught and logged, so a reporting problem never
            // propagates into the job run.
            String respStr = restUtil.post(agentConfig.getServerUrl() + "/api/v1/collect", jsonObj);
            log.info("The result of postResultToServer: {}", respStr);
        } catch (Exception e) {
            log.error("An error occurs while post data to server.", e);
        }
    }

    /**
     * 根据结果获取GaussDB错误码
     * @param cmdResult gs_check返回结果
     * @return 错误码
     */
    protected String getGsErrorCode(List<String> cmdResult) {
        for (int i = 0; i < cmdResult.size(); i++) {
            if (!StringUtils.isEmpty(cmdResult.get(i))) {
                // Matches "GS-" followed by any run of digits, even none; the first line
                // containing a match wins. For example, "…GS-00908 Can not get…" gives "GS-00908".
                Pattern pattern = Pattern.compile("(GS-[\\d]?[\\d]*)", Pattern.DOTALL);
                Matcher matcher = pattern.matcher(cmdResult.get(i));
                if (matcher.find()) {
                    return matcher.group();
                }
            }
        }

        return this.getJobName();
    }

    /**
     * 获取当前DB信息。
     * @return 当前DB实例信息，无实例信息时返回主机名
     */
    protected String getCurrentDbInfo() {
        // The role map also carries the current instance string under a dedicated key. The result
        // is "DB Info: <instance>", or "DB Info: HOST:<hostname>" when that entry is empty.
        String instanceStr = agentConfig.getDbRoleMap().get(Constants.CURR_INSTANCE_STR_KEY);
        return "DB Info: " + (StringUtils.isEmpty(instanceStr) ? "HOST:" + agentConfig.getCurrentHostName() : instanceStr);
    }

    /**
     * 当前读取数据的GaussDB的ip和port的方法
     * @return 当前读取数据的GaussDB的ip和port
     */
    protected String getCurrentDbIpAndPort() {
        return agentConfig.getCurrentDbClusterInfo();
    }

    /**
     * 校验是否为非负整数。
     * @param valStr 待校验的值。
     * @return 校验结果。
     */
    protected boolean isValidNumber(String valStr) {
        if (StringUtils.isEmpty(valStr)) {
            return false;
        }
        // Only digits after trimming: " 42 " passes, while "-1", "4.2" and "" fail.
        Pattern pattern = Pattern.compile("^[0-9][0-9]*$", Pattern.DOTALL);
        return pattern.matcher(valStr.trim()).matches();
    }

    /**
     * 将字符串转为数字，如果不是合法数字，返回0。
     * @param str 待转换的字符串。
     * @return 转换后整数。
     */
    protected long parseNumberValue(String str) {
        long numberVal = 0;
        if (isValidNumber(str)) {
            // For example, " 42 " gives 42 and "abc" gives 0, so callers cannot tell an invalid
            // value from a real zero.
            numberVal = Long.parseLong(str.trim());
        }
        return numberVal;
    }
}
