package com.huawei.hpc.common.monitor.entity;

import java.util.Map;

import lombok.Data;

/**
 * 集群服务器巡检的扩展参数列表
 *  <servers>
 *          <name>集群服务器巡检的配置名称，确保此值不会重复</name>
 *          <toMailAdd> <!-- 管理员，用于巡检周报、异常情况实时告警 -->
 *              <addr>用户邮箱地址</addr>
 *              <name>姓名</name>
 *          </toMailAdd>
 *          <warning>
 *              <base> <!-- 基础检测告警项 -->
 *                  <allWarnMail>告警邮箱地址</allWarnMail>
 *              </base>
 *              <useServerDefaultRule>yes</useServerDefaultRule> <!--是否使用服务器默认标准 yes or no -->
 *          </warning>
 *          <switchOffTasks>高级检测项</switchOffTasks> <!-- 用户不需要执行项前用`-`表示 -->
 *  </servers>
 *
 **/
@Data
public class ExtAlertInfoDTO {
    /*1. HostName
      对应cluster host key - map
      */
    private String clusterHostInfo;

    /*2. toMailAddress
      管理员
       */
    private String toMailAddress;

    /*3. warning
    1) allWarnMail
    - gscheck
    - wsr
    - cluster
    2)useServerDefaultRule, 是否使用服务默认标准，yes/no，
        若为yes，则为空或使用服务端默认规则集，
        若为no，则需要告警的服务器名称(ID)与值
     */
    private String allWarnMail;
    /**
     * Defaults to "no", so unless it is set to "yes", per-host warning values in gscheckWarnMail
     * are expected instead of the default rules.
     */
    private String useServerDefaultRule = "no";
    /**
     * Keyed by host key; each value is a comma-separated list of warning items, for example
     * "warn1,warn2".
     */
    private Map<String/*hostKey*/, String/*warn1,warn2*/> gscheckWarnMail;
    /**
     * A boxed Double, so it stays null when not configured rather than becoming 0.0.
     */
    private Double connectionUsageVal;

    /*4.GsCheck
    gsAccessUser
    - GsCheck 访问GaussDB的用户名*/
    private String gsAccessUser;

    /*5.切换关闭的任务 (高级检测项)
     */
    private String switchOffTasks;
}
