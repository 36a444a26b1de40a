/*
 * Lists long-running SQL from dv_long_sql for sessions with SID 48 or above. Only entries whose
 * elapsed_time exceeds a seconds threshold and whose ctime falls within a recent window of minutes
 * are included. setExternalParam sets both numbers, and getSelectSql reads them each time it
 * builds the query text.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import com.huawei.hpc.monitor.agent.config.Constants;

import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 检查是否有超过30秒（默认）的执行中SQL.
 * True 为正常
 */
@Component(Constants.JOB_ZSQL_LONG_SQL)
public class SqlCheckLongSQLJobImpl extends AbstractZSqlJob {
    private long elapsedSeconds = DEFAULT_ELAPSED_SECONDS;
    private long periodMinutes = DEFAULT_PERIOD_MINUTES;
    private static final String[] SELECT_COLUMNS = new String[]{
            "TENANT_ID", "CTIME", "STAGE", "SID", "CLIENT_IP", "ELAPSED_TIME", "PARAMS", "SQL_ID", "EXPLAIN_ID",
            "SQL_TEXT", "EXPLAIN_TEXT"
    };

    public long getElapsedSeconds() {
        return elapsedSeconds;
    }

    public long getPeriodMinutes() {
        return periodMinutes;
    }

    @Override
    protected String getSceneName() {
        return "LongSQL";
    }

    @Override
    protected String getSelectSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(StringUtils.arrayToCommaDelimitedString(SELECT_COLUMNS));
        // The threshold is multiplied by 1000 before the comparison, so 30 seconds becomes
        // elapsed_time > 30 * 1000.
        sb.append(" from dv_long_sql where sid>=48 and elapsed_time > ").append(getElapsedSeconds()).append(" * 1000");
        // The 1/24/60 factor turns minutes into a fraction of a day; with 5, the window starts
        // 5/1440 of a day before SYSDATE.
        sb.append(" and ctime > sysdate - 1 /24 / 60 * ").append(getPeriodMinutes()).append(";");
        return sb.toString();
    }

    @Override
    protected String getSqlType() {
        return SQL_TYPE_QRY_DATA;
    }

    @Override
    protected String getMeterName() {
        return Constants.METRICS_SQL_CHECK_LONG_SQL_METER_NAME;
    }

    @Override
    protected String getMeterDescription() {
        return "Check if has long sql.";
    }

    @Override
    public void setExternalParam(Map<String, Object> externalParam) {
        String queryParam1 = (String) externalParam.get(Constants.QUERY_PARAM1_KEY);
        long paramVal = parseNumberValue(queryParam1);
        if (paramVal > 0) {
            elapsedSeconds = paramVal;
        } else {
            elapsedSeconds = DEFAULT_ELAPSED_SECONDS;
        }

        // 周期默认为5分钟
        String periodTime = (String) externalParam.get(Constants.PERIOD_TIME_KEY);
        // Unlike queryParam1, a missing or non-numeric period leaves periodMinutes at its previous
        // value; only a valid number at or below zero resets it to the default.
        if (isValidNumber(periodTime)){
            long periodVal = parseNumberValue(periodTime);
            if (periodVal > 0) {
                periodMinutes = periodVal;
            } else {
                periodMinutes = DEFAULT_PERIOD_MINUTES;
            }
        }
    }
}
