/*
 * Posts alert-group webhooks to sendGroupMail, then triggers the scheduled mail send directly and
 * checks how the queued alerts are combined into mails. Alerts are split by status into an alarm
 * mail and a recovery mail, and each category gets its own subject line inside a mail. Alarm-log
 * alerts are described using the Elasticsearch hits and the configured alarm descriptions. Nothing
 * is mailed until sendAlertMail runs, so each test calls it once after queueing.
 */
package com.huawei.hpc.monitor.server.msg;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.huawei.hpc.monitor.server.ServerTestBase;
import com.huawei.hpc.monitor.server.scheduled.FixedScheduledTask;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

class WebHookHandlerServiceTest extends ServerTestBase {
    @Autowired
    private FixedScheduledTask scheduledTask;

    /**
     * Builds a group payload with a category label and the given alerts; the endpoint queues the
     * payload and answers with msg success.
     */
    private void webhook(String category, String groupStatus, String alerts) throws Exception {
        String body = "{\"status\":\"" + groupStatus + "\",\"commonLabels\":{\"category\":\"" + category + "\"},"
                + "\"commonAnnotations\":{},\"alerts\":[" + alerts + "]}";
        String answer = mockMvc.perform(post("/api/v1/sendGroupMail").contentType(MediaType.APPLICATION_JSON)
                .content(body)).andReturn().getResponse().getContentAsString();
        assertThat(answer).contains("\"msg\":\"success\"");
    }

    /**
     * Builds one alert from its status, its label JSON and a description annotation.
     */
    private static String alert(String status, String labels, String description) {
        return "{\"status\":\"" + status + "\",\"labels\":{" + labels + "},"
                + "\"annotations\":{\"description\":\"" + description + "\"}}";
    }

    @Test
    void gsCheckAlertsAreSplitByStatusAndEachRecipientGetsOneMailPerQueue() throws Exception {
        // Three alerts: firing, empty status and resolved. The first two go into the alarm mail
        // and only the resolved one goes into the recovery mail.
        webhook("gsCheck", "firing", alert("firing", "\"DbIpAndPort\":\"c1\",\"sceneName\":\"os\",\"itemName\":\"CheckCPU\"",
                "cpu at 95%") + "," + alert("", "\"DbIpAndPort\":\"c2\",\"sceneName\":\"os\",\"itemName\":\"CheckCPU\"",
                "cpu at 99%") + "," + alert("resolved", "\"DbIpAndPort\":\"c1\",\"sceneName\":\"os\",\"itemName\":\"CheckDisk\"",
                "disk"));

        // Sends everything queued so far; called directly so the test does not wait for the
        // schedule.
        scheduledTask.sendAlertMail();

        // One alarm mail and one recovery mail, with the alarm mail first.
        assertThat(subjects()).containsExactly("【告警】数据库监控发现异常，请及时处理", "【通知】数据库监控异常恢复，请知悉");
        assertThat(body(0)).contains("集群:c1", "集群:c2", "CheckCPU", "cpu at 95%", "cpu at 99%")
                .doesNotContain("CheckDisk");
        assertThat(body(1)).contains("集群:c1", "CheckDisk", "OK", "【告警】数据库定期巡检异常已恢复");
        assertThat(GREEN_MAIL.getReceivedMessages()[0].getAllRecipients()[0].toString()).isEqualTo("ops@localhost");
    }

    @Test
    void omStatusSqlCheckAndOtherAlertsAreQueuedUnderTheirSubjects() throws Exception {
        // Each category gets its own subject line inside one combined alarm mail, and an unknown
        // category falls under the general heading.
        webhook("gsOmStatus", "firing", alert("firing", "\"DbIpAndPort\":\"c1\",\"instanceType\":\"db_in_group\"",
                "DB_2 is down"));
        webhook("gsSqlCheck", "firing", alert("firing", "\"DbIpAndPort\":\"c1\",\"sceneName\":\"LongSQL\"", "long sql found"));
        webhook("anything", "firing", alert("firing", "\"DbIpAndPort\":\"c1\"", "something else"));

        scheduledTask.sendAlertMail();

        assertThat(subjects()).containsExactly("【告警】数据库监控发现异常，请及时处理");
        assertThat(body(0)).contains("主题:【告警】数据库状态检查发现异常", "instanceStatusList", "DB_2 is down",
                "主题:【告警】数据库SQL检查发现异常", "long sql found", "主题:【告警】数据库检查发现异常", "something else");
    }

    /**
     * One search hit shaped like a stored alarm document with type, server and content fields.
     */
    private static String hit(String type, String server, String content) {
        return "{\"_index\":\"gaussdb-alarm\",\"_type\":\"_doc\",\"_id\":\"1\",\"_score\":1.0,\"_source\":{"
                + "\"alarm_id\":\"1003022\",\"alarm_type\":\"" + type + "\",\"alarm_server\":\"" + server + "\","
                + "\"alarm_ip\":\"127.0.0.1\",\"alarm_content\":\"" + content + "\"}}";
    }

    /**
     * CM alarm content in single-quoted JSON naming the component, data node, host name and host
     * IP; the mail turns these into a readable sentence.
     */
    private static String cmContent(String host, String ip) {
        return "{'componentname':'cm_agent','datanodename':'dn1','node-HostName':'" + host + "','node-HostIp':'" + ip + "'}";
    }

    @Test
    void alarmLogAlertsAreDescribedFromElasticsearchAndTheAlarmDescriptions() throws Exception {
        // The first webhook sees two hits: a CM alarm whose content names node7, and an ETCD alarm
        // with plain text.
        esHits = "[" + hit("CM", "node1", cmContent("node7", "127.0.0.7")) + "," + hit("ETCD", "etcd9", "etcd down") + "]";
        webhook("gsAlarmLog", "firing", alert("firing", "\"DbIpAndPort\":\"INSTANCE:DB_1,HOST:127.0.0.1:1611\","
                + "\"alarm_id\":\"1003022\",\"alarm_type\":\"CM\",\"alarm_server\":\"node1\"", ""));
        // The second webhook gets a different hit, so its description names node8, and the mail
        // must keep the two alerts' texts apart.
        esHits = "[" + hit("CM", "node2", cmContent("node8", "127.0.0.8")) + "]";
        webhook("gsAlarmLog", "firing", alert("firing", "\"DbIpAndPort\":\"INSTANCE:DB_1,HOST:127.0.0.2:1611\","
                + "\"alarm_id\":\"1003022\",\"alarm_type\":\"CM\",\"alarm_server\":\"node2\"", ""));

        scheduledTask.sendAlertMail();

        // Expects the alarm name configured for the ID and an occurrence count of one for each
        // alert.
        assertThat(body(0)).contains("ID: 1003022", "告警名称: 容灾集群节点间连接异常", "节点node7(127.0.0.7)上组件cm_agent",
                "出现次数: 1", " etcd9 服务器数据库出现ETCD类型", " node8 服务器数据库出现CM类型").doesNotContain("node7 node8");
    }
}
