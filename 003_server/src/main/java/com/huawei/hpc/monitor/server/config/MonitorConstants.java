/*
 * Gathers shared string constants in one final class that cannot be instantiated. They include
 * Redis key names under the common "uoamp:" prefix, plus literal status words, JSON-style field
 * names and a command result string. Other code refers to these constants instead of repeating the
 * literals.
 */
package com.huawei.hpc.monitor.server.config;

/**
 * 监控自定义static常量
 */
public final class MonitorConstants {
    /**
     * Changing any key string makes the service read and write a different Redis entry, so data
     * stored under the old name is no longer found.
     */
    public static final String REDIS_MAP_KEY_GAUSSDB_NG = "uoamp:monitor_gsdb_ng";

    public static final String REDIS_MAP_KEY_GAUSSDB_CONNUSAGE = "uoamp:monitor_gsdb_conn_usage";

    public static final String REDIS_MAP_KEY_GAUSSDB_RUNMODE = "uoamp:monitor_gsdb_run_mode";

    public static final String REDIS_MAP_KEY_GAUSSDB_SELECTCOUNT = "uoamp:monitor_gsdb_select_count";

    public static final String REDIS_MAP_KEY_GAUSSDB_COMM_EXCEPTION = "uoamp:monitor_gsdb_comm_exception";

    public static final String REDIS_SET_KEY_LAST_NOTICE_ITEM = "uoamp:monitor_gsdb_last_notice_items";

    public static final String REDIS_KEY_LAST_NOTICE_TIME = "uoamp:monitor_gsdb_last_notice_time";

    public static final String REDIS_MAP_KEY_GAUSSDB_ABNORMAL = "uoamp:monitor_gsdb_abnormal";

    public static final String REDIS_MAP_KEY_GAUSSDB_OM_STATUS_ORIGINAL_LINES
            = "uoamp:monitor_gsdb_om_status_orgin_lines";

    public static final String REDIS_SET_KEY_LAST_NOTICE_DB_STATUS_ITEM
            = "uoamp:monitor_gsdb_last_notice_db_status_items";

    public static final String REDIS_KEY_MAIL_LIST_KEY = "uoamp:mail_queue";

    public static final String REDIS_KEY_RESOLVED_MAIL_LIST_KEY = "uoamp:resolved_mail_queue";

    public static final String REDIS_KEY_OM_UNANALYZED_LIST_KEY = "uoamp:om_unanalyzed_alert_queue";

    public static final String SUCCESS_STR = "success";

    public static final String ONLINE = "ONLINE";

    public static final String CLUSTERSTATUS = "clusterStatus";

    public static final String AZSTATUSLIST = "azStatusList";

    public static final String HOSTSTATUSLIST = "hostStatusList";

    public static final String INSTANCESTATUSLIST = "instanceStatusList";

    /**
     * These values are lower case, unlike ONLINE, so the exact case matters wherever they are
     * matched with equals.
     */
    public static final String RESOLVED = "resolved";

    public static final String FIRING = "firing";

    /**
     * The whole text "0:OK", with its numeric prefix and colon, is the value to match; "OK" alone
     * is a different string.
     */
    public static final String CMD_RESULT_OK = "0:OK";

    /**
     * The private constructor together with the final class leaves this type as a holder of
     * constants only.
     */
    private MonitorConstants() {}
}
