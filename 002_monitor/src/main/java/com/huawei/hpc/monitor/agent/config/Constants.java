/*
 * Holds the string constants shared by the agent: job identifiers, command result markers,
 * parameter keys, keys for parsed OM status data and metric meter names. Nothing but constants is
 * declared, so the class carries no state or behavior. Several values are written into or matched
 * against text, so changing one changes what that text must contain.
 */
package com.huawei.hpc.monitor.agent.config;

/**
 * 常量类
 */
public class Constants {
    /**
     * Job identifiers for the alarm log, OM status, gs check, WSR and SQL checks; each value is
     * distinct, so any of them can serve as a lookup key.
     */
    public static final String JOB_ALARM_LOG = "alarmLogCheck";
    
    public static final String JOB_GSOM_STATUS = "gsOmStatus";
    
    public static final String JOB_GSCHECK_CLUSTER = "gsCheckCluster";
    
    public static final String JOB_GSCHECK_DBINST = "gsCheckDbInst";
    
    public static final String JOB_GSCHECK_DBSTATUS = "gsCheckDbStatus";
    
    public static final String JOB_GSCHECK_INSTSTATUS = "gsCheckInstStatus";
    
    public static final String JOB_GSWSR = "gsWsr";
    
    public static final String JOB_ZSQL_RUN_MODE = "sqlCheckClusterRunMode";
    
    public static final String JOB_ZSQL_SYNC_INFO = "sqlCheckSyncInfo";
    
    public static final String JOB_ZSQL_LOGIC_REP_PROGRESS = "sqlCheckLogicRep";
    
    public static final String JOB_ZSQL_LOGIC_REP_PROGRESS2 = "sqlCheckLogicRep2";
    
    public static final String JOB_ZSQL_CONSISTENCY_COMPARISON = "sqlCheckConsistencyComparison";
    
    public static final String JOB_ZSQL_FAIL_OVER = "sqlCheckFailOver";
    
    public static final String JOB_ZSQL_LONG_SQL = "sqlCheckLongSQL";
    
    public static final String JOB_ZSQL_LOCK_SQL = "sqlCheckLockTableSQL";
    
    public static final String JOB_ZSQL_LONG_TRANSACTION = "sqlCheckLongTransaction";
    
    /**
     * AgentConfig.refreshHostInfo accepts command output only when its first line starts with this
     * prefix, so a line such as "0:OK ..." passes and one starting "500:Exception" does not.
     */
    public static final String CMD_RESULT_OK = "0:OK";
    
    public static final String CMD_RESULT_EXCEPTION = "500:Exception";
    
    /**
     * Parameter key names, matched as exact strings wherever job parameters are read.
     */
    public static final String PERIOD_TIME_KEY = "periodTime";
    
    public static final String OUT_DIR_KEY = "outDir";
    
    public static final String QUERY_PARAM1_KEY = "queryParam1";
    
    public static final String END_TIME_STR_KEY = "endTimeStr";
    
    /**
     * Serves both as the token name read from OM status lines and as the dbRoleMap key under which
     * the parsed float IP is stored, next to host-name keys.
     */
    public static final String FLOAT_IP_STR_KEY = "FloatIP";
    
    /**
     * dbRoleMap key for the "INSTANCE:i,HOST:h:p" string of the row whose host equals
     * currentHostName.
     */
    public static final String CURR_INSTANCE_STR_KEY = "Curr_DB_Instance";
    
    /**
     * dbRoleMap key for the port taken from the last instance row parsed.
     */
    public static final String CURR_DB_PORT_STR_KEY = "Curr_DB_Port";
    
    /**
     * Meter names for exported metrics, all lowercase, underscore-separated and sharing the
     * gauss_db_ prefix.
     */
    public static final String METRICS_GS_CHECK_METER_NAME = "gauss_db_gs_check_status";
    
    public static final String METRICS_GS_CHECK_CONN_COUNT_METER_NAME = "gauss_db_gs_check_conn_count";
    
    public static final String METRICS_GS_CHECK_CONN_USAGE_METER_NAME = "gauss_db_gs_check_conn_usage";
    
    public static final String METRICS_GS_CHECK_TABLESPACE_USAGE_METER_NAME = "gauss_db_gs_check_tablespace_usage";
    
    public static final String METRICS_GS_OM_CLUSTER_STATUS_METER_NAME = "gauss_db_gs_om_cluster_status";
    
    public static final String METRICS_GS_OM_INSTANCE_STATUS_METER_NAME = "gauss_db_gs_om_instance_status";
    
    public static final String METRICS_GS_OM_HOST_STATUS_METER_NAME = "gauss_db_gs_om_host_status";
    
    public static final String METRICS_GS_OM_AZ_STATUS_METER_NAME = "gauss_db_gs_om_az_status";
    
    public static final String METRICS_GS_OM_FLOAT_IP_METER_NAME = "gauss_db_gs_om_float_ip";
    
    public static final String METRICS_ALARM_LOG_STATUS_METER_NAME = "gauss_db_alarm_log_status";
    
    public static final String METRICS_SQL_CHECK_RUN_MODE_METER_NAME = "gauss_db_check_run_mode";
    
    public static final String METRICS_SQL_CHECK_FAIL_OVER_METER_NAME = "gauss_db_check_fail_over";
    
    public static final String METRICS_SQL_CHECK_SYNC_INFO_METER_NAME = "gauss_db_check_sync_info_flush_lag";
    
    public static final String METRICS_SQL_CHECK_LOGICREP_PROGRESS_METER_NAME = "gauss_db_check_logicrep_progress_delay";
    
    /**
     * The value is split across two lines only for length and is one literal.
     */
    public static final String METRICS_SQL_CHECK_LOGICREP_PROGRESS2_METER_NAME =
            "gauss_db_check_logicrep_progress2_delay";
    
    public static final String METRICS_SQL_CHECK_LOGICREP_CONSISTENCY_METER_NAME =
            "gauss_db_check_logicrep_consistency_comparison";
    
    public static final String METRICS_SQL_CHECK_LONG_SQL_METER_NAME = "gauss_db_check_long_sql";
    
    public static final String METRICS_SQL_CHECK_LONG_TRANSACTION_METER_NAME = "gauss_db_check_long_transaction";
    
    public static final String METRICS_SQL_CHECK_LOCK_TABLE_SQL_METER_NAME = "gauss_db_check_lock_table_sql";
}
