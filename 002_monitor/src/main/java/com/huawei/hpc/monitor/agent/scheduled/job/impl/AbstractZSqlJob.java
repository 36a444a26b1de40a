/*
 * Runs a subclass-supplied SQL statement through the zsql client as sysdba and turns the text
 * table it prints into a 0/1 check value. It registers that value as a gauge and, when the query
 * found something, posts a summary to the monitoring server. Subclasses supply the scene name,
 * SQL, SQL type, meter name and description. parseResult treats a first line starting with
 * Constants.CMD_RESULT_OK as success, then sends selectCount statements to the count parser and
 * every other type to the row parser. In both parsers 0 means a hit.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import cn.hutool.json.JSONObject;

import com.huawei.hpc.common.util.RestUtil;
import com.huawei.hpc.monitor.agent.config.AgentConfig;
import com.huawei.hpc.monitor.agent.config.ApplicationContextHelper;
import com.huawei.hpc.monitor.agent.config.Constants;
import com.huawei.hpc.monitor.agent.service.MetricsRegistryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 所有zsql类型监控脚本的抽象类
 *
 */
public abstract class AbstractZSqlJob extends AbstractCmdJob {
    private static final Logger log = LoggerFactory.getLogger(AbstractZSqlJob.class); //NOSONAR

    /**
     * Client executable placed first in the command list and returned by cmd().
     */
    protected static final String ZSQL = "zsql";

    /**
     * Only this value of getSqlType() selects processSelectCount; any other value, selectData
     * included, goes to processSelectData.
     */
    protected static final String SQL_TYPE_COUNT = "selectCount";

    protected static final String SQL_TYPE_QRY_DATA = "selectData";
    /**
     * Header written into count summaries in place of whatever header zsql printed, together with
     * DEFAULT_SEPARATOR_LINE.
     */
    private static final String DEFAULT_COUNT_COLUMN = "count(*)";
    protected static final String DEFAULT_SEPARATOR_LINE = "-----------";

    /**
     * Both beans are fetched from ApplicationContextHelper when the instance is constructed, not
     * injected.
     */
    private RestUtil restUtil = ApplicationContextHelper.getBean(RestUtil.class);
    private AgentConfig agentConfig = ApplicationContextHelper.getBean(AgentConfig.class);

    /**
     * Matches a trimmed table rule such as '------ ----': it starts and ends with '-', holds only
     * dashes and spaces, and is at least two characters long.
     */
    private static final Pattern separatorPattern = Pattern.compile("^[-][- -]*[-]$", Pattern.DOTALL);

    /**
     * Captures the first run of digits, used to read N from an 'N rows fetched.' line.
     */
    private static final Pattern ROWCOUNT_PATTERN = Pattern.compile("([0-9]+)", Pattern.DOTALL);

    protected static final long DEFAULT_ELAPSED_SECONDS = 30;

    /**
     * 执行的zsql类型监控的命令
     */
    @Override
    public String cmd() {
        return ZSQL;
    }

    /**
     * job名称由"sqlCheck"和首字母大写的场景名称组成
     */
    @Override
    public String getJobName() {
        // Example: scene 'DvHaSyncInfo' gives 'sqlCheckDvHaSyncInfo'; only the first character is
        // changed to upper case.
        return "sqlCheck" + StringUtils.capitalize(getSceneName());
    }

    protected abstract String getSceneName();

    /**
     * 执行命令
     * @return 结果行
     */
    @Override
    protected List<String> executeCmd() {
        //判断是否是主机，如果不是主机直接返回null
        if (!CollectionUtils.isEmpty(agentConfig.getDbRoleMap()) && !isPrimaryDBNode()) {
            // Reached only when a role map is configured and this node is not primary; with an
            // empty role map the query runs on any node.
            log.info("Not primary DB node, skip the zsql {} check!", getSceneName());
            return null;
        }
        List<String> cmdStrList = constructCmdStrList();
        // Canned output is read only for the DvHaSyncInfo and LogicRepProgress scenes. The
        // configured value has the form '<scene>:<value>' and is used only when its prefix equals
        // the current scene. For example, 'DvHaSyncInfo:3' yields a table whose count line is 3.
        String mockValueStr = null;
        if (getSceneName().equals("DvHaSyncInfo")) {
            mockValueStr = agentConfig.getMockExceptionDvHaSyncInfoCount();
        } else if (getSceneName().equals("LogicRepProgress")) {
            mockValueStr = agentConfig.getMockExceptionLogicRepProgressCount();
        }
        if (!StringUtils.isEmpty(mockValueStr)) {
            String[] strArr = mockValueStr.split(":");
            if (getSceneName().equals(strArr[0])) {
                return testResultByMock(strArr[1]);
            }
        }
        log.info("Current SQL: {}", getSelectSql());
        // Runs 'zsql / as sysdba -c <sql>' through the inherited executor.
        return executeCmd(cmdStrList);
    }

    /**
     * 决定当前采集结果是否需要推到服务端
     * @param meterValue 采集的值
     * @return 采集的值不大于0时返回true
     */
    protected boolean isNeedToPostToServer(int meterValue) {
        // Meter values come from getValueByNgCount or processSelectData, where 0 marks a hit, so
        // posting happens only for a positive count or fetched rows.
        return meterValue <= 0;
    }

    /**
     * 解析执行的结果
     * @param cmdResult 执行命令的结果
     * @return 结果行
     */
    @Override
    protected List<String> parseResult(List<String> cmdResult) {
        log.info("Sql check {} result: {}", getSceneName(), cmdResult);
        int meterValue = 1;
        //判断返回结果首行的数据
        if (cmdResult.get(0).startsWith(Constants.CMD_RESULT_OK)) {
            // Filled by the chosen process method with the summary lines that may be posted.
            List<String> postResultList = new ArrayList<>();
            if (SQL_TYPE_COUNT.equals(getSqlType())) {

                meterValue = processSelectCount(cmdResult, postResultList);
            } else {

                meterValue = processSelectData(cmdResult, postResultList);
            }

            if (isNeedToPostToServer(meterValue)) {
                postResultToServer(postResultList);
            }
            // Registered with the new value on every successful run, whether or not a summary was
            // posted.
            registerGauge(meterValue);
        } else {
            // On failure no gauge is registered; the raw output goes to the inherited exception
            // handler.
            postExceptionResultToServer(cmdResult);
        }
        // Returns the raw output unchanged, not the summary lines.
        return cmdResult;
    }

    /**
     * Catches any exception, so a metrics failure does not stop parseResult from returning.
     */
    protected void registerGauge(int meterValue) {
        try {
            registerCheckResult(getTagMap(), meterValue);
        } catch (Exception e) {
            log.error("An error occurs while register zsql result.", e);
        }
    }

    /**
     * Tags sent with every gauge value through registerCheckResult.
     */
    protected Map<String, Object> getTagMap() {
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("description", getMeterDescription());
        tagMap.put("sceneName", getSceneName());
        return tagMap;
    }

    /**
     * Builds the client call as separate arguments, with the whole SQL text as the last single
     * argument.
     */
    private List<String> constructCmdStrList() {
        List<String> cmdStrList = new ArrayList<>();
        cmdStrList.add(cmd());
        cmdStrList.add("/");
        cmdStrList.add("as");
        cmdStrList.add("sysdba");
        cmdStrList.add("-c");
        cmdStrList.add(getSelectSql());
        return cmdStrList;
    }

    protected abstract String getSelectSql();

    protected abstract String getSqlType();

    protected abstract String getMeterName();

    protected abstract String getMeterDescription();

    /**
     * Returns the first line accepted by isValidNumber that comes after a separator line, or -1 if
     * there is none. Blank lines are skipped, and each new separator moves the start point. With
     * the lines 'COUNT(*)', a dash line and '7', it returns 7.
     */
    private Integer getCountValue(List<String> cmdResult) {
        //获取结果
        int separatorLinePos = -1;
        Integer countVal = -1;
        for (int i = 0; i < cmdResult.size(); i++) {
            if (StringUtils.isEmpty(cmdResult.get(i))) {
                continue;
            }
            String lineStr = cmdResult.get(i).trim();
            Matcher matcher = separatorPattern.matcher(lineStr);
            if (matcher.matches()) {
                separatorLinePos = i;
            } else if (i > separatorLinePos && separatorLinePos != -1) {
                if (isValidNumber(lineStr)) {
                    countVal = Integer.parseInt(lineStr);
                    break;
                }
            }
        }
        return countVal;
    }

    /**
     * Cuts one column out of the first data row, using the widths of the dash runs in the first
     * separator line. Returns null when getColumnIndex gives -1, when there is no separator, or
     * when the separator sits at index 0 or 1. It also returns null when no line follows the
     * separator, or when that line is empty or is the 'rows fetched' footer. Header, separator and
     * value lines are appended to lineStrList before the value is read.
     */
    protected String getColumnValue(List<String> cmdResult, String columnName, List<String> lineStrList) {
        int separatorLinePos = -1;
        String separatorLineStr = null;
        for (int i = 0; i < cmdResult.size(); i++) {
            if (StringUtils.isEmpty(cmdResult.get(i))) {
                continue;
            }
            String lineStr = cmdResult.get(i).trim();
            Matcher matcher = separatorPattern.matcher(lineStr);
            if (matcher.matches()) {
                separatorLinePos = i;
                separatorLineStr = cmdResult.get(i);
                break;
            }
        }
        int columnPos = getColumnIndex(columnName);
        if (StringUtils.isEmpty(separatorLineStr) || columnPos == -1) {
            return null;
        }
        // Splitting on single spaces yields one dash run per column, so each run's length is that
        // column's width.
        String[] separatorArr = separatorLineStr.split(" ");
        int valueLinePos = separatorLinePos + 1;
        if (separatorLinePos > 1 && valueLinePos < cmdResult.size()) {
            String valueLineStr = cmdResult.get(valueLinePos);
            //记录表头行、表格线及数据行
            lineStrList.add(cmdResult.get(separatorLinePos - 1));
            lineStrList.add(separatorLineStr);
            lineStrList.add(valueLineStr);

            if (!StringUtils.isEmpty(valueLineStr) && valueLineStr.indexOf("rows fetched") == -1) {
                int startPos = 0;
                int endPos = 0;
                // startPos adds up the widths of earlier columns plus one space between each. For
                // separator '---- ------ ---' with columnPos 1, this gives startPos 5 and endPos
                // 11.
                for (int i = 0; i < separatorArr.length; i++) {
                    if (i > 0) {
                        startPos = startPos + 1;
                    }
                    if (i == columnPos) {
                        endPos = startPos + separatorArr[i].length();
                        break;
                    }
                    startPos += separatorArr[i].length();
                }
                // Clamped to the row length; if the row ends at or before startPos, null is
                // returned.
                endPos = Math.min(valueLineStr.length(), endPos);
                if (endPos > startPos) {
                    return valueLineStr.substring(startPos, endPos).trim();
                }
            }
        }
        return null;
    }

    /**
     * Finds the first separator, then copies each trimmed line from the header just above it
     * onward into lineStrList. Copying stops at a 'rows fetched' line that holds a number, and the
     * method returns whether that number is above zero. '3 rows fetched.' gives true and '0 rows
     * fetched.' gives false. With no separator, or one on the first line, nothing is copied and
     * the result is false.
     */
    protected boolean hasRowsFetched(List<String> cmdResult, List<String> lineStrList) {
        int separatorLinePos = -1;
        for (int i = 0; i < cmdResult.size(); i++) {
            if (StringUtils.isEmpty(cmdResult.get(i))) {
                continue;
            }
            String lineStr = cmdResult.get(i).trim();
            Matcher matcher = separatorPattern.matcher(lineStr);
            if (matcher.matches()) {
                separatorLinePos = i;
                break;
            }
        }
        int columnLinePos = separatorLinePos - 1;
        boolean hasRows = false;
        if (columnLinePos > -1) {
            for (int i = columnLinePos; i < cmdResult.size(); i++) {
                String lineStr = cmdResult.get(i).trim();
                lineStrList.add(lineStr);
                if (lineStr.indexOf("rows fetched") > -1) {
                    Matcher matcher = ROWCOUNT_PATTERN.matcher(lineStr);
                    if (matcher.find()) {
                        hasRows = Integer.parseInt(matcher.group()) > 0;
                        break;
                    }
                }
            }
        }
        return hasRows;
    }

    /**
     * 移除当前job指标
     */
    @Override
    public void removeMeter() {
        // Removes the meter by the same name that registerCheckResult writes to.
        MetricsRegistryService regService = ApplicationContextHelper.getBean(MetricsRegistryService.class);
        regService.removeMeterByName(getMeterName());
    }

    /**
     * The registry bean is looked up on every call rather than held in a field.
     */
    protected void registerCheckResult(Map<String, Object> tagMap, int value) {
        MetricsRegistryService regService = ApplicationContextHelper.getBean(MetricsRegistryService.class);
        regService.gaugeItem(getMeterName(), tagMap, value);
    }

    /**
     * Inverts a count into the check value. Null, zero or a negative count gives 1; this includes
     * -1 from getCountValue when nothing was parsed. Any positive count gives 0.
     */
    protected int getValueByNgCount(Integer ngCountVal) {
        int resultVal;
        if (ngCountVal == null || ngCountVal <= 0) {
            resultVal = 1;
        } else {
            resultVal = 0;
        }
        return resultVal;
    }

    /**
     * 处理类型为SelectData的语句
     * @param cmdResult 执行命令的结果
     * @param postResultList 待推送到服务端的结果行
     * @return 查到数据时为0，否则为1
     */
    protected int processSelectData(List<String> cmdResult, List<String> postResultList) {
        List<String> lineStrList = new ArrayList<>();
        int meterVal = 1;
        //获取结果
        if(hasRowsFetched(cmdResult, lineStrList)) {
            meterVal = 0;
        }
        // Summary layout: check value, current DB info, SQL text, then the table lines copied by
        // hasRowsFetched.
        postResultList.add(meterVal + "");
        postResultList.add(getCurrentDbInfo());
        postResultList.add(getSelectSql());
        postResultList.addAll(lineStrList);
        return meterVal;
    }

    /**
     * 处理类型为SelectCount的语句
     * @param cmdResult 执行命令的结果
     * @param postResultList 待推送到服务端的结果行
     * @return 计数大于0时为0，否则为1
     */
    protected int processSelectCount(List<String> cmdResult, List<String> postResultList) {
        // Summary layout is fixed: check value, DB info, SQL, a synthetic 'count(*)' header and
        // separator, then the parsed count. The count is '-1' when none was found.
        Integer ngCountValue = getCountValue(cmdResult);
        int meterVal = getValueByNgCount(ngCountValue);
        postResultList.add(String.valueOf(meterVal));
        postResultList.add(getCurrentDbInfo());
        postResultList.add(getSelectSql());
        postResultList.add(DEFAULT_COUNT_COLUMN);
        postResultList.add(DEFAULT_SEPARATOR_LINE);
        postResultList.add(ngCountValue + "");
        return meterVal;
    }

    /**
     * 将监控结果推送到server端
     * @param result 监控结果
     */
    protected void postResultToServer(List<String> result) {
        log.info("---Start to postResultToServer--jobName:{}, result:{}, isPrimaryNode:{}", getJobName(), result, isPrimaryDBNode());
        if (CollectionUtils.isEmpty(result)) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject();
            // monitorFloatIp is filled from getCurrentDbIpAndPort, not from getCurrentDbInfo.
            jsonObj.put("monitorFloatIp", getCurrentDbIpAndPort());
            jsonObj.put("monitorType", getSqlType());
            jsonObj.put("monitorSceneName", getSceneName());
            jsonObj.put("monitorResult", result);
            // Posted to the configured server URL plus '/api/v1/collect'; any exception is logged
            // and not rethrown.
            String respStr = restUtil.post(agentConfig.getServerUrl() + "/api/v1/collect", jsonObj);
            log.info("The {} result of postResultToServer: {}", getJobName(), respStr);
        } catch (Exception e) {
            log.error("An error occurs while post data to server.", e);
        }

    }

    /**
     * 获取列名对应的列序号，默认返回-1表示不取列值，子类可覆盖
     * @param columnName 列名
     * @return 列序号
     */
    protected int getColumnIndex(String columnName) {
        // The default of -1 makes getColumnValue return null without reading a row.
        return -1;
    }

    /**
     * Shapes output like a zsql session. The first line starts with CMD_RESULT_OK, so parseResult
     * takes the success path. The COUNT(*) header and dash line let getCountValue read the
     * configured value, and the '1 rows fetched.' footer makes hasRowsFetched return true.
     */
    private List<String> testResultByMock(String mockValueStr) {
        List<String> mockResult = new ArrayList<>();
        mockResult.add(Constants.CMD_RESULT_OK + "---" + getJobName());
        mockResult.add("connected.");
        mockResult.add("");
        mockResult.add("");
        mockResult.add("SQL>");
        mockResult.add("COUNT(*)");
        mockResult.add("--------------------");
        mockResult.add(mockValueStr);
        mockResult.add("");
        mockResult.add("1 rows fetched.");
        return mockResult;
    }
}
