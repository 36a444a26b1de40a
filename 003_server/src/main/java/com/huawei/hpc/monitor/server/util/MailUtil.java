/*
 * Sends one HTML mail over SMTP with Apache Commons Email. Host, port, timeouts, SSL flag,
 * credentials and sender come from a DefaultMailConfig bean that is looked up once when the class
 * loads. The outcome is a string: the success constant, "nocontent" for an empty body, or "error"
 * for any exception, which is logged.
 */
package com.huawei.hpc.monitor.server.util;

import com.huawei.hpc.common.util.DESUtil;
import com.huawei.hpc.monitor.server.config.ApplicationContextHelper;
import com.huawei.hpc.monitor.server.config.DefaultMailConfig;
import com.huawei.hpc.monitor.server.config.MonitorConstants;

import java.util.Date;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.HtmlEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class MailUtil {

    private static final Logger log = LoggerFactory.getLogger(MailUtil.class);

    /**
     * Fetched in a static initializer, so the Spring context must be ready before MailUtil is
     * first touched. Later changes to fields of that same bean are seen on later sends.
     */
    private static DefaultMailConfig mailConfig = ApplicationContextHelper.getBean(DefaultMailConfig.class);

    private static final int DEFAULT_TIMEOUT_MILLI_SECONDS = 60000;
    /**
     * 发送邮件
     * @param toMailAddrs - 邮件接收地址
     * @param mailTitle- 邮件主题
     * @param mailContent - 邮件内容
     * @return
     */
    public static String sendMail(String toMailAddrs, String mailTitle,
                                  String mailContent){
        try{
            // Null or empty content skips the send without touching SMTP.
            if(StringUtils.isEmpty(mailContent)){
                log.info("邮件内容为空, skip it.");
                return "nocontent";
            }
            // 这里使用的是HtmlEmail
            HtmlEmail email = new HtmlEmail();
            // 设置SMTP服务的地址
            email.setHostName(mailConfig.getSmtpHost());
            email.setSmtpPort(mailConfig.getSmtpPort());// 邮件服务器的端口
            // 设置socket连接超时
            email.setSocketConnectionTimeout(Math.max(mailConfig.getSocketConnectionTimeout(), DEFAULT_TIMEOUT_MILLI_SECONDS));
            // 设置socket等待读取超时
            email.setSocketTimeout(Math.max(mailConfig.getSocketTimeout(), DEFAULT_TIMEOUT_MILLI_SECONDS));
            // Both timeouts set above are floored at 60000 ms by Math.max, so a configured 5000
            // becomes 60000 while 90000 is kept.
            log.info("Mail socket timeout:{}, mail subject:{}", email.getSocketTimeout(), mailTitle);

            // SSL is set only when enabled; otherwise the library default applies. The password
            // below is stored encoded and is decoded with DESUtil before use.
            if(mailConfig.isSmtpSSL()){
                email.setSSL(mailConfig.isSmtpSSL());// 是否SSL加密连接
            }
            // 设置发件人邮箱的用户名和密码，不设置不可发送邮件
            email.setAuthenticator(new DefaultAuthenticator(
                    mailConfig.getMailUser(),
                    DESUtil.decode(mailConfig.getMailPassword())));
            // 设置发件人
            email.setFrom(mailConfig.getFromMailAddress());
            email.setSubject(mailTitle);// 邮件的标题
            email.setCharset("UTF-8");// 邮件编码
            // Replacing each space with &nbsp; keeps runs of spaces visible in HTML, so "a  b"
            // still shows two spaces.
            email.setHtmlMsg(mailContent.replaceAll(" ", "&nbsp;"));
            // 收件人，多个地址以分号分隔
            email.addTo(toMailAddrs.split(";"));
            // Recipients were split on ';' just above, so "x;y" gives two To addresses.
            email.setSentDate(new Date());// 发送时间
            // Connection, authentication and send failures all land in the catch below and return
            // "error".
            email.send();
            return MonitorConstants.SUCCESS_STR;
        }catch(Exception e){
            log.error("发送邮件错误：", e);
            return "error";
        }
    }

}
