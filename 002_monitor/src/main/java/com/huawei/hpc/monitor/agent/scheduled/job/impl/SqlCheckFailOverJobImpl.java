/*
 * Checks whether the newest promotion record of the past day was a failover. SELECT_SQL is built
 * from SELECT_COLUMNS, and getColumnIndex searches that same array, so column positions follow the
 * select list. On success parseResult calls processSelectData, which reads the TYPE column, sets
 * the meter, and builds the list that is posted before the gauge is registered.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import com.huawei.hpc.monitor.agent.config.Constants;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 检查是否有FAIL_OVER
 * true 为正常
 */
@Component(Constants.JOB_ZSQL_FAIL_OVER)
public class SqlCheckFailOverJobImpl extends AbstractZSqlJob {

    private static final Logger log = LoggerFactory.getLogger(SqlCheckFailOverJobImpl.class);
    private static final String[] SELECT_COLUMNS = new String[]{
            "TIME", "TYPE", "LOCAL_HOST", "PEER_HOST"
    };
    /**
     * Ordering by time descending with limit 1 keeps only the newest record whose TIME is within
     * the last day, so older records do not affect the result.
     */
    private static final String SELECT_SQL = "select "+
            StringUtils.arrayToCommaDelimitedString(SELECT_COLUMNS) +
            " from ADM_PROMOTE_RECORD where TIME > sysdate - 1 order by time desc limit 1;";

    @Override
    protected String getSceneName() {
        return "FailOver";
    }

    @Override
    protected String getSelectSql() {
        return SELECT_SQL;
    }

    @Override
    protected String getSqlType() {
        return SQL_TYPE_QRY_DATA;
    }

    @Override
    protected String getMeterName() {
        return Constants.METRICS_SQL_CHECK_FAIL_OVER_METER_NAME;
    }

    @Override
    protected String getMeterDescription() {
        return "The type of last record in ADM_PROMOTE_RECORD should be neither 'FAILOVER' nor 'FORCE FAILOVER'.";
    }

    /**
     * Linear search over SELECT_COLUMNS that returns the position or -1; for example TYPE gives 1,
     * and any name outside the select list gives -1.
     */
    @Override
    protected int getColumnIndex(String columnName) {
        int colIndx = -1;
        for (int i = 0; i < SELECT_COLUMNS.length; i++) {
            if (SELECT_COLUMNS[i].equals(columnName)) {
                colIndx = i;
                break;
            }
        }

        return colIndx;
    }

    @Override
    protected int processSelectData(List<String> cmdResult, List<String> postResultList) {
        List<String> lineStrList = new ArrayList<>();
        String columnVal = getColumnValue(cmdResult, "TYPE", lineStrList);
        log.info("TYPE:{}", columnVal);

        int meterVal;
        // The contains test matches both FAILOVER and FORCE FAILOVER, which give 0; a null or
        // empty TYPE, or any other type, gives 1.
        if (StringUtils.isEmpty(columnVal) || !columnVal.contains("FAILOVER")) {
            meterVal = 1;
        } else {
            meterVal = 0;
        }

        //upload result to Server
        postResultList.add(meterVal + "");
        postResultList.add(getCurrentDbInfo());
        postResultList.add(getSelectSql());
        postResultList.addAll(lineStrList);

        return meterVal;
    }

    @Override
    protected List<String> parseResult(List<String> cmdResult) {
        log.info("Sql check {} result: {}", getSceneName(), cmdResult);
        int meterValue = 1;
        if (cmdResult.get(0).startsWith(Constants.CMD_RESULT_OK)) {
            List<String> postResultList = new ArrayList<>();
            meterValue = processSelectData(cmdResult, postResultList);
            postResultToServer(postResultList);

            registerGauge(meterValue);
        } else {
            postExceptionResultToServer(cmdResult);
        }

        return cmdResult;
    }
}
