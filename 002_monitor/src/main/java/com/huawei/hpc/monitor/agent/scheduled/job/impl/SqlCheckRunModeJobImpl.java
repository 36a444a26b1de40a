/*
 * Counts dv_database rows whose PROTECTION_MODE is not MAXIMUM_AVAILABILITY, as a count check
 * handled by the inherited job flow.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import com.huawei.hpc.monitor.agent.config.Constants;

import org.springframework.stereotype.Component;

/**
 * 检查运行模式是否是MAXIMUM_AVAILABILITY
 * 正常来说是 MAXIMUM_AVAILABILITY
 */
@Component(Constants.JOB_ZSQL_RUN_MODE)
public class SqlCheckRunModeJobImpl extends AbstractZSqlJob {

    @Override
    protected String getSceneName() {
        return "ClusterRunMode";
    }

    @Override
    protected String getSelectSql() {
        // The explicit IS NULL test is needed because != against a NULL mode is not true in SQL,
        // so a database with no mode would otherwise not be counted.
        return "select  count(*)  from dv_database "
                + "where  PROTECTION_MODE != 'MAXIMUM_AVAILABILITY' or  PROTECTION_MODE is null;";
    }

    @Override
    protected String getSqlType() {
        return SQL_TYPE_COUNT;
    }

    @Override
    protected String getMeterName() {
        return Constants.METRICS_SQL_CHECK_RUN_MODE_METER_NAME;
    }

    @Override
    protected String getMeterDescription() {
        return "The run mode between master and slave should be MAXIMUM_AVAILABILITY.";
    }
}
