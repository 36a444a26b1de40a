/*
 * Counts DV_HA_SYNC_INFO rows whose FLUSH_LAG is above zero as a count-type check; execution,
 * parsing and posting are left to the inherited AbstractZSqlJob flow, since no parseResult is
 * overridden here.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import com.huawei.hpc.monitor.agent.config.Constants;

import org.springframework.stereotype.Component;

/**
 * 检查日志同步是否延迟.
 * 正常结果为0条
 */
@Component(Constants.JOB_ZSQL_SYNC_INFO)
public class SqlCheckDvHaSyncInfoJobImpl extends AbstractZSqlJob {

    @Override
    protected String getSceneName() {
        return "DvHaSyncInfo";
    }

    @Override
    protected String getSelectSql() {
        return "select count(*) from DV_HA_SYNC_INFO where FLUSH_LAG > 0;";
    }

    /**
     * Marks the output as a single count rather than row data.
     */
    @Override
    protected String getSqlType() {
        return SQL_TYPE_COUNT;
    }

    @Override
    protected String getMeterName() {
        return Constants.METRICS_SQL_CHECK_SYNC_INFO_METER_NAME;
    }

    @Override
    protected String getMeterDescription() {
        return "The count of records that DV_HA_SYNC_INFO.FLUSH_LAG greater than zero does not equal zero.";
    }
}
