/*
 * Runs a replication consistency check. The SQL first calls the omm.logicrep_test procedure and
 * then reads at most 200 rows of omm.inconsistent_logicalrepl_tables. The inherited job flow runs
 * that text and passes the output lines to parseResult. parseResult logs them and, on success,
 * turns them into a meter value through processSelectData, posts the rows and registers the gauge.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import com.huawei.hpc.monitor.agent.config.Constants;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 检查主备的表是否有不一致的表.
 * 正常结果为0条
 */
@Component(Constants.JOB_ZSQL_CONSISTENCY_COMPARISON)
public class SqlCheckConsistencyComparisonTableJobImpl extends AbstractZSqlJob {
    private static final Logger log = LoggerFactory.getLogger(SqlCheckConsistencyComparisonTableJobImpl.class);

    @Override
    protected String getSceneName() {
        return "LogicrepConsistencyComparison";
    }

    @Override
    protected String getSelectSql() {
        // Both statements go out in one string, with the procedure call placed ahead of the
        // select; the limit caps how many rows can be posted.
        return "call omm.logicrep_test();"
                + "select * from omm.inconsistent_logicalrepl_tables limit 200;";
    }

    @Override
    protected String getMeterName() {
        return Constants.METRICS_SQL_CHECK_LOGICREP_CONSISTENCY_METER_NAME;
    }

    @Override
    protected String getMeterDescription() {
        return "The inconsistent_logicalrepl_tables that comparison between source and target should not have records.";
    }

    @Override
    protected String getSqlType() {
        return SQL_TYPE_QRY_DATA;
    }

    @Override
    protected List<String> parseResult(List<String> cmdResult) {
        log.info("Sql check {} result: {}", getSceneName(), cmdResult);
        // The initial 1 is always replaced in the success branch. On a non-OK first line the raw
        // output goes to postExceptionResultToServer, and this call registers no gauge.
        int meterValue = 1;
        if (cmdResult.get(0).startsWith(Constants.CMD_RESULT_OK)) {
            List<String> postResultList = new ArrayList<>();
            meterValue = processSelectData(cmdResult, postResultList);
            postResultToServer(postResultList);

            registerGauge(meterValue);
            log.info("Meter {} value is: {}.", getMeterName(), meterValue);
        } else {
            postExceptionResultToServer(cmdResult);
        }

        return cmdResult;
    }
}
