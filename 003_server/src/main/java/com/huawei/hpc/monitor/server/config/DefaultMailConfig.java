package com.huawei.hpc.monitor.server.config;

import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 默认邮件配置属性
 */
@Component
@ConfigurationProperties(prefix = "mail")
@Data
public class DefaultMailConfig {

    /**
     * 表空间使用率告警阈值
     */
    private Double tableSpaceVal;

    /**
     * 使用次数超过连接次数告警阈值（连接数使用率）
     */
    private Double connectionUsageVal;

    /**
     * 表空间使用率和使用次数超过连接次数的数据库配置的告警收件人地址
     */
    private Map<String, String> gscheckWarnMail;

    /**
     * 其它数据库的全局收件人列表
     */
    private String allWarnMail;

    /**
     * 邮件服务器IP或者域名
     */
    private String smtpHost;

    /**
     * 邮件服务器端口
     */
    private int smtpPort;

    /**
     * socket超时时间
     */
    private int socketTimeout;

    /**
     * socket连接超时时间
     */
    private int socketConnectionTimeout;

    /**
     * 是否启用SSL
     */
    private boolean smtpSSL;

    /**
     * 发件人地址
     */
    private String fromMailAddress;

    /**
     * 邮箱账户
     */
    private String mailUser;

    /**
     * 邮箱密码或者授权密码
     */
    private String mailPassword;

    /**
     * 邮件默认收件人
     */
    private String toMailAddress;
}
