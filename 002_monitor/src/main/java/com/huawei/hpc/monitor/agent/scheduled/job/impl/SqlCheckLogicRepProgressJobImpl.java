/*
 * Counts LREP.LOGICREP_PROGRESS rows where the gap between update_time and COMMITTED_TX_TIME
 * exceeds an interval in seconds, and reports the number as a count metric. setExternalParam sets
 * the interval through the overridable setter and default getter, which lets the progress2
 * subclass redirect them. parseResult posts the count and registers the gauge on success. It
 * treats missing-table and certain GS error output as the feature being switched off, and
 * otherwise posts the raw output as an exception.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import cn.hutool.core.collection.CollectionUtil;

import com.huawei.hpc.monitor.agent.config.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 检查是否有count(*) 在10秒内
 * 正常结果为0条
 */
@Component(Constants.JOB_ZSQL_LOGIC_REP_PROGRESS)
public class SqlCheckLogicRepProgressJobImpl extends AbstractZSqlJob {

    private static final Logger log = LoggerFactory.getLogger(SqlCheckLogicRepProgressJobImpl.class);

    private static final long DEFAULT_INTERVAL_SECONDS = 10;
    // 远端数据库关闭该功能时标识
    private static final String SWITCH_OFF_STR = "SwitchOff";
    // 远端数据库关闭该功能时标识 的指标值
    private static final String SWITCH_OFF_FLAG = "-1";

    private long intervalSeconds = DEFAULT_INTERVAL_SECONDS;

    @Override
    protected String getSceneName() {
        return "LogicRepProgress";
    }

    @Override
    protected String getSelectSql() {
        // The interval is spliced in as a number of seconds; with the default 10, the condition
        // becomes update_time - COMMITTED_TX_TIME > numtodsinterval( 10, 'second' ).
        return "select count(*) from LREP.LOGICREP_PROGRESS "
                + "where update_time - COMMITTED_TX_TIME > numtodsinterval("
                + " " + getIntervalSeconds() + ", 'second' );";
    }

    @Override
    protected String getSqlType() {
        return SQL_TYPE_COUNT;
    }

    @Override
    protected String getMeterName() {
        return Constants.METRICS_SQL_CHECK_LOGICREP_PROGRESS_METER_NAME;
    }

    @Override
    protected String getMeterDescription() {
        return "The count of records that the interval of "
                + "LOGICREP_PROGRESS.COMMITTED_TX_TIME greater than the specific seconds"
                + " does not equal zero.";
    }

    public long getIntervalSeconds() {
        return intervalSeconds;
    }

    public void setIntervalSeconds(long interSeconds) {
        this.intervalSeconds = interSeconds;
    }

    /**
     * Goes through the setter and getDefaultIntervalSeconds rather than the field, so a subclass
     * that overrides them receives the value; a parsed value of zero or below falls back to the
     * default.
     */
    @Override
    public void setExternalParam(Map<String, Object> externalParam) {
        String queryParam1 = (String) externalParam.get(Constants.QUERY_PARAM1_KEY);
        long paramVal = parseNumberValue(queryParam1);
        if (paramVal > 0) {
            setIntervalSeconds(paramVal);
        } else {
            setIntervalSeconds(getDefaultIntervalSeconds());
        }
    }

    protected long getDefaultIntervalSeconds() {
        return DEFAULT_INTERVAL_SECONDS;
    }

    @Override
    protected List<String> parseResult(List<String> cmdResult) {
        log.info("Sql check {} result: {}", getSceneName(), cmdResult);
        int meterValue = 1;
        if (cmdResult.get(0).startsWith(Constants.CMD_RESULT_OK)) {
            List<String> postResultList = new ArrayList<>();
            meterValue = processSelectCount(cmdResult, postResultList);
            postResultToServer(postResultList);

            registerGauge(meterValue);
        } else if (isSwitchOff(cmdResult)){
            postSwitchOffFlag(meterValue);
            registerGauge(meterValue);
        } else {
            postExceptionResultToServer(cmdResult);
        }

        return cmdResult;
    }

    protected boolean isSwitchOff(List<String> result) {
        // A null or empty result counts as switched off.
        if (CollectionUtil.isEmpty(result)) {
            return true;
        }
        boolean isOff = false;
        for (String lineStr : result) {
            // 远端表格不存在或返回 GS-00781、GS-00843 时视为功能关闭
            if (lineStr.contains("does not exist")
                    || lineStr.contains("GS-00781") || lineStr.contains("GS-00843")) {
                isOff = true;
                break;
            }
        }

        return isOff;
    }

    /**
     * Posts five entries in a fixed order: the meter value, the SQL, the SwitchOff marker, an
     * empty string and the -1 flag.
     */
    protected void postSwitchOffFlag(int meterValue) {
        List<String> postResultList = new ArrayList<>();
        postResultList.add(String.valueOf(meterValue));
        postResultList.add(getSelectSql());
        postResultList.add(SWITCH_OFF_STR);
        postResultList.add("");
        postResultList.add(SWITCH_OFF_FLAG);
        postResultToServer(postResultList);
    }
}
