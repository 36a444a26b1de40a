/*
 * Finds active sessions with SID 48 or above that are waiting on a lock and whose SQL started more
 * than elapsedSeconds ago, joining each one to the session it waits on. setExternalParam sets the
 * threshold from queryParam1, and getSelectSql reads it each time the SQL is built.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import com.huawei.hpc.monitor.agent.config.Constants;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 检查是否有因等锁等待过长而hang住的SQL
 * true 为正常
 */
@Component(Constants.JOB_ZSQL_LOCK_SQL)
public class SqlCheckLockTableSQLJobImpl extends AbstractZSqlJob {
    private long elapsedSeconds = DEFAULT_ELAPSED_SECONDS;

    public long getElapsedSeconds() {
        return elapsedSeconds;
    }

    @Override
    protected String getSceneName() {
        return "LockTableSQL";
    }

    @Override
    protected String getSelectSql() {
        StringBuilder sb = new StringBuilder();
        // The 1/24/3600 factor turns seconds into a fraction of a day for SYSDATE arithmetic; with
        // 30, the cutoff is SYSDATE minus 30/86400 of a day.
        sb.append("select a.sid,a.sql_id,a.current_sql,a.wait_sid,b.sql_id,b.current_sql,sysdate current_time")
                .append(" from dv_sessions a join dv_sessions b on a.wait_sid=b.sid ")
                .append("  where a.sid>=48 AND a.status='ACTIVE' AND A.LOCK_WAIT='Y' AND (SYSDATE - 1 /24 / 3600 * ")
                .append(getElapsedSeconds())
                .append(") > A.SQL_EXEC_START;");
        return sb.toString();
    }

    @Override
    protected String getSqlType() {
        return SQL_TYPE_QRY_DATA;
    }

    @Override
    protected String getMeterName() {
        return Constants.METRICS_SQL_CHECK_LOCK_TABLE_SQL_METER_NAME;
    }

    @Override
    protected String getMeterDescription() {
        return "Check if has lock table sql.";
    }

    /**
     * Any parsed value of zero or below restores the default, so each call fully replaces the
     * previous threshold.
     */
    @Override
    public void setExternalParam(Map<String, Object> externalParam) {
        String queryParam1 = (String) externalParam.get(Constants.QUERY_PARAM1_KEY);
        long paramVal = parseNumberValue(queryParam1);
        if (paramVal > 0) {
            elapsedSeconds = paramVal;
        } else {
            elapsedSeconds = DEFAULT_ELAPSED_SECONDS;
        }
    }
}
