/*
 * A variant of the logical replication progress check that counts LREP.LOGICREP_PROGRESS rows
 * whose COMMITTED_TX_TIME lags SYSTIMESTAMP by more than the interval. It reuses the parent's
 * count type, switch-off handling and setExternalParam. It overrides the interval getter, setter
 * and default, so the parent's logic reads and writes this class's own field.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import com.huawei.hpc.monitor.agent.config.Constants;

import org.springframework.stereotype.Component;

/**
 * 检查是否有count(*) 在半小时
 * 正常结果为0条
 */
@Component(Constants.JOB_ZSQL_LOGIC_REP_PROGRESS2)
public class SqlCheckLogicRepProgress2JobImpl extends SqlCheckLogicRepProgressJobImpl {
    private static final long DEFAULT_INTERVAL_SECONDS = 30 * 60;

    /**
     * Shadows the parent's field of the same name; the SQL reads it only through the overridden
     * getIntervalSeconds.
     */
    private long intervalSeconds = DEFAULT_INTERVAL_SECONDS;

    @Override
    protected String getSceneName() {
        return "LogicRepProgress2";
    }

    @Override
    protected String getSelectSql() {
        // Compares against the current timestamp instead of update_time as the parent does; with
        // the default, rows more than 30 minutes behind are counted.
        return "select count(*) from LREP.LOGICREP_PROGRESS "
                + "where SYSTIMESTAMP - COMMITTED_TX_TIME > numtodsinterval("
                + " " + getIntervalSeconds() + ", 'second' );";
    }

    @Override
    protected String getMeterName() {
        return Constants.METRICS_SQL_CHECK_LOGICREP_PROGRESS2_METER_NAME;
    }

    @Override
    protected String getMeterDescription() {
        return "The count of records that the interval of between systemstamp and "
                + "LOGICREP_PROGRESS.COMMITTED_TX_TIME greater than the specific seconds"
                + " does not equal zero.";
    }

    @Override
    public long getIntervalSeconds() {
        return intervalSeconds;
    }

    /**
     * These overrides send the inherited setExternalParam to this class's field. A non-positive
     * queryParam1 sets this class's 1800-second default.
     */
    @Override
    public void setIntervalSeconds(long interSeconds) {
        this.intervalSeconds = interSeconds;
    }

    @Override
    protected long getDefaultIntervalSeconds() {
        return DEFAULT_INTERVAL_SECONDS;
    }
}
