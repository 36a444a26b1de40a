/*
 * Lists active transactions for SID 48 and above that began more than elapsedSeconds ago, joined
 * to dv_sessions to show each session's current SQL. setExternalParam sets the threshold, which
 * getSelectSql reads every time it builds the query.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import com.huawei.hpc.monitor.agent.config.Constants;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 检查是否有超过30秒的Transaction(事务).
 * true 为正常
 */
@Component(Constants.JOB_ZSQL_LONG_TRANSACTION)
public class SqlCheckLongTransactionJobImpl extends AbstractZSqlJob {
    private long elapsedSeconds = DEFAULT_ELAPSED_SECONDS;

    public long getElapsedSeconds() {
        return elapsedSeconds;
    }

    @Override
    protected String getSceneName() {
        return "LongTransaction";
    }

    @Override
    protected String getSelectSql() {
        StringBuilder sb = new StringBuilder();
        // The join on SID attaches the session's CURRENT_SQL; the seconds are scaled by 1/24/3600
        // into days, so 30 puts the cutoff 30/86400 of a day before SYSDATE.
        sb.append("SELECT A.SID,B.CURRENT_SQL,SYSDATE ")
                .append("  FROM DV_TRANSACTIONS A JOIN dv_sessions b ON A.SID = B.SID ")
                .append("   WHERE A.SID>=48 AND A.STATUS = 'ACTIVE' AND (SYSDATE - 1 /24 / 3600 * ")
                .append(getElapsedSeconds()).append(") > A.BEGIN_TIME;");
        return sb.toString();
    }

    @Override
    protected String getSqlType() {
        return SQL_TYPE_QRY_DATA;
    }

    @Override
    protected String getMeterName() {
        return Constants.METRICS_SQL_CHECK_LONG_TRANSACTION_METER_NAME;
    }

    @Override
    protected String getMeterDescription() {
        return "Check if has long transaction(s).";
    }

    /**
     * A parsed value of zero or below restores the default rather than keeping the previous
     * threshold.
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
