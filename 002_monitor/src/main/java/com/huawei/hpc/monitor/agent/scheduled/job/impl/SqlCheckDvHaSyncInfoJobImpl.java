package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import org.springframework.stereotype.Component;

/**
 * 检查日志同步是否延迟.
 * 正常结果为0条
 */
@Component("sqlCheckSyncInfo")
public class SqlCheckDvHaSyncInfoJobImpl extends AbstractZSqlJob {

    @Override
    protected String getSceneName() {
        return "DvHaSyncInfo";
    }

    @Override
    protected String getSelectSql() {
        // Counts rows with FLUSH_LAG above zero. The "selectCount" type takes the metric from this
        // count, and zero is normal.
        return "select count(*) from DV_HA_SYNC_INFO where FLUSH_LAG > 0;";
    }

    @Override
    protected String getSqlType() {
        return "selectCount";
    }

    @Override
    protected String getMeterName() {
        return "gauss_db_check_sync_info_flush_lag";
    }

    @Override
    protected String getMeterDesciption() {
        return "The count of records that DV_HA_SYNC_INFO.FLUSH_LAG greater than zero does not equal zero.";
    }
}
