/*
 * Builds a smoke-test report for the monitoring agent, with lines separated by <br>. The agent
 * status line is always success. The report then adds the result of running select 1 through the
 * zsql client as sysdba, and the server's reply to a test mail request. Each check catches its own
 * exceptions and returns text, so a failing check still yields a full report.
 */
package com.huawei.hpc.monitor.agent.service;

import cn.hutool.json.JSONObject;

import com.huawei.hpc.common.util.RestUtil;
import com.huawei.hpc.monitor.agent.config.AgentConfig;
import com.huawei.hpc.monitor.agent.config.Constants;
import com.huawei.hpc.monitor.agent.scheduled.job.impl.DefaultSimpleCmdJob;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class GaussDbMonitorSmokingService {

    private static final Logger log = LoggerFactory.getLogger(GaussDbMonitorSmokingService.class);


    @Autowired
    @Qualifier("defaultCmdJob")
    private DefaultSimpleCmdJob defaultCmdJob;


    @Autowired
    private RestUtil restUtil;


    @Autowired
    private AgentConfig agentConfig;

    private static final String BR_STR = "<br>";

    public String smoking(String receiverAddress) {
        StringBuilder sb = new StringBuilder();
        sb.append("Agent Status .....................................").append("success").append(BR_STR);
        sb.append("Ping DB Connection................................"+ pingDBConnection()).append(BR_STR);
        sb.append("Ping Server and sending smoking mail ............."+ pingSendingMail(receiverAddress)).append(BR_STR);
        return sb.toString();
    }


    private String pingDBConnection() {
        try {
            List<String> cmdStrList = new ArrayList<>();
            cmdStrList.add("zsql");
            cmdStrList.add("/");
            cmdStrList.add("as");
            cmdStrList.add("sysdba");
            cmdStrList.add("-c");
            cmdStrList.add("select 1");
            // Only the first output line decides the result: it is compared with
            // Constants.CMD_RESULT_OK, and if it does not match, that line itself is returned as
            // the error text.
            List<String> cmdResult = defaultCmdJob.executeCmd(cmdStrList);
            // An empty result list throws here, and the catch below reports it as Failed.
            if (cmdResult.get(0).startsWith(Constants.CMD_RESULT_OK)) {
                return "success";
            }
            return cmdResult.get(0);
        } catch (Exception e) {
            log.error("An error occurs while ping DB connection.", e);
            return "Failed";
        }
    }

    private String pingSendingMail(String receiverAddress) {
        // Without a receiver address no request is sent, and the returned hint names the
        // toMailAddress parameter.
        if(StringUtils.isEmpty(receiverAddress)) {
            return "Please specify parameter: toMailAddress";
        }
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("toAddress", receiverAddress);
            jsonObj.put("subject", "冒烟测试邮件");
            // The content carries the local host IP so the mail shows which agent sent it; if
            // getLocalHost fails, the catch returns that exception's message.
            jsonObj.put("content", "冒烟测试邮件(From:"+ InetAddress.getLocalHost().getHostAddress()+")，收到该邮件说明邮件功能正常！");
            String respStr = restUtil.post(agentConfig.getServerUrl()+"/api/v1/pingMail", jsonObj);
            log.info("The result of pingSendingMail: {}", respStr);
            return respStr;
        } catch (Exception e) {
            log.error("An error occurs while pingSendingMail.", e);
            // The exception message becomes this check's result text in the report.
            return e.getMessage();
        }
    }
}
