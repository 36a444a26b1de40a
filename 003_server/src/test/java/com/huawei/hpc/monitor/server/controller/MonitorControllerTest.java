/*
 * Drives the collect, config, upload and agent-config endpoints through MockMvc and checks what
 * the server does with each payload. The checks cover what lands in Redis and in the 24-hour
 * cache, and which alarm mails reach the test SMTP server. The collect helper always posts under
 * one fixed cluster string, so the Redis keys asserted on are a prefix followed by that string.
 * Mail is sent asynchronously, so tests wait with await before reading subjects or bodies.
 */
package com.huawei.hpc.monitor.server.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONObject;

import com.huawei.hpc.common.om.ClusterStatus;
import com.huawei.hpc.common.om.InstanceStatus;
import com.huawei.hpc.common.om.OmStatusDTO;
import com.huawei.hpc.monitor.server.ServerTestBase;
import com.huawei.hpc.monitor.server.util.RedisUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

class MonitorControllerTest extends ServerTestBase {
    /**
     * The cluster identifier used for every collect call; it becomes part of Redis keys and
     * appears in mail bodies.
     */
    private static final String CLUSTER = "INSTANCE:DB_1,HOST:127.0.0.1:1611;127.0.0.10";

    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private CacheManager cacheManager;

    /**
     * Posts one agent report and returns the raw response text. Scene may be null, and result is
     * serialised to JSON by hutool.
     */
    private String collect(String type, String scene, Object result) throws Exception {
        JSONObject body = new JSONObject();
        body.put("monitorFloatIp", CLUSTER);
        body.put("monitorType", type);
        body.put("monitorSceneName", scene);
        body.put("monitorResult", result);
        return mockMvc.perform(post("/api/v1/collect").contentType(MediaType.APPLICATION_JSON).content(body.toString()))
                .andReturn().getResponse().getContentAsString();
    }

    @Test
    void agentConfigHoldsTheGroupsTheWsrTaskAndTheAlertSettings() throws Exception {
        String config = mockMvc.perform(get("/api/v1/monitorConfig")).andReturn().getResponse().getContentAsString();

        // The expected groups, task keys and alert defaults come from the server's loaded
        // configuration, not from this test.
        assertThat(config).contains("\"groupName\":\"statusGroup\"", "\"taskKey\":\"gsOmStatus\"",
                "\"groupName\":\"gsWsr\"", "\"queryParam1\":\"30\"", "\"clusterHostInfo\":\"default\"");
        assertThat(mockMvc.perform(get("/api/v1/groupTasks")).andReturn().getResponse().getContentAsString())
                .contains("\"taskKey\":\"sqlCheckLongSQL\"", "\"groupName\":\"gsWsr\"");
    }

    @Test
    void omStatusKeepsWhatIsNotOnlineAndMailsIt() throws Exception {
        OmStatusDTO status = new OmStatusDTO();
        ClusterStatus cluster = new ClusterStatus();
        cluster.setClusterState("Degraded");
        status.setClusterStatus(cluster);
        status.setAzStatusList(List.of());
        status.setHostStatusList(List.of());
        status.addInstanceStatus(instance("DB_1", "ONLINE"));
        status.addInstanceStatus(instance("DB_2", "Down"));
        status.setOriginalLines(List.of("cluster_state : Degraded", "INSTANCE : DB_2 STATUS : Down"));

        // Only DB_2 is not ONLINE, so the stored instance list below holds DB_2 alone.
        assertThat(collect("omStatus", null, status)).isEqualTo("success");

        await(() -> subjects().contains("【告警】数据库状态出现异常，请尽快处理"));
        // The abnormal-status key is the prefix followed directly by the cluster string, with no
        // separator.
        String key = "uoamp:monitor_gsdb_abnormal" + CLUSTER;
        List<?> instances = (List<?>) redisUtil.hget(key, "instanceStatusList");
        assertThat(instances).hasSize(1);
        assertThat(((InstanceStatus) instances.get(0)).getInstanceName()).isEqualTo("DB_2");
        // Typed objects read back here because RedisUtil stores class names along with the values.
        assertThat(((ClusterStatus) redisUtil.hget(key, "clusterStatus")).getClusterState()).isEqualTo("Degraded");
        // The same state is also put into the CACHE_24H cache as a map, under the same key as in
        // Redis.
        assertThat(cacheManager.getCache("CACHE_24H").get(key, Map.class)).containsKey("instanceStatusList");
        assertThat(body(0)).contains("集群:" + CLUSTER, "DB_2");
    }

    private static InstanceStatus instance(String name, String state) {
        InstanceStatus instance = new InstanceStatus();
        instance.setInstanceName(name);
        instance.setSTATUS(state);
        return instance;
    }

    @Test
    void gsCheckLinesOfEveryDataShapeAreCachedAndMailed() throws Exception {
        // Three result lines: an NG item with plain-string data, an NG connection-count item with
        // nested-map data, and an OK item.
        collect("gsCheck", "instStatus", List.of(
                "{\"item\":\"CheckInstStatus\",\"result\":\"NG\",\"data\":\"Down\",\"error_msg\":\"DB_2 down\"}",
                "{\"item\":\"CheckConnCount\",\"result\":\"NG\",\"data\":{\"DB_1\":{\"connections count\":\"90\","
                        + "\"max_connections\":\"100\"}}}",
                "{\"item\":\"CheckCPU\",\"result\":\"OK\",\"data\":\"10%\"}"));

        // Two mails are expected: one for the scene's NG items, and one because 90 of 100
        // connections is 90%, above the 80% named in the subject.
        await(() -> subjects().size() == 2);
        assertThat(subjects()).containsExactlyInAnyOrder("【告警】instStatus检查组定期巡检发现异常，请及时处理",
                "【告警】数据库连接数已超过80.0%，请及时处理");
    }

    @Test
    void failingSqlCountIsCachedAndMailedAndAHealthyOneClearsIt() throws Exception {
        // The key for the select-count result is the prefix, then the cluster string, then the
        // scene name.
        String key = "uoamp:monitor_gsdb_select_count" + CLUSTER + "ClusterRunMode";
        // This report is treated as failing, as the run-mode alarm below shows, and its SQL text
        // must appear in the mail.
        collect("selectCount", "ClusterRunMode", List.of("0", "DB Info: HOST:db1", "select count(*) from dv_database",
                "count(*)", "-----------", "1"));

        await(() -> subjects().contains("【告警】数据库集群运行模式不是最大可用，请及时处理"));
        assertThat(body(0)).contains("select count(*) from dv_database");

        // A report that leads with 1 is treated as healthy: the stored entry is removed and no
        // further mail goes out.
        collect("selectCount", "ClusterRunMode", List.of("1", "DB Info: HOST:db1"));
        await(() -> redisUtil.hget(key, "ClusterRunMode") == null);
        assertThat(subjects()).hasSize(1);
    }

    @Test
    void exceptionsAreMailedOnceUnlessANewErrorComesOrADayPasses() throws Exception {
        // The first exception report for this cluster and scene is mailed at once.
        collect("GS-00332", "Exception", List.of("500:Exception", "GS-00332 connect failed"));
        await(() -> subjects().size() == 1);

        collect("GS-00332", "Exception", List.of("500:Exception", "GS-00332 connect failed"));
        // A fixed wait is used because the test asserts that nothing arrives, which await cannot
        // express.
        Thread.sleep(1000);
        assertThat(subjects()).hasSize(1);

        // A different error code counts as new and is mailed despite the earlier notice.
        collect("GS-00999", "Exception", List.of("500:Exception", "GS-00999 other"));
        await(() -> subjects().size() == 2);

        // Backdates the last-notice time by 86,402,000 ms, one day (86,400,000 ms) plus 2 s, so
        // the same error is due to be mailed again.
        redisUtil.set("uoamp:monitor_gsdb_last_notice_time" + CLUSTER + "Exception",
                String.valueOf(System.currentTimeMillis() - 86_402_000L));
        collect("GS-00999", "Exception", List.of("500:Exception", "GS-00999 other"));
        await(() -> subjects().size() == 3);
        assertThat(body(2)).contains("GS-00999 other");
    }

    @Test
    void uploadedReportIsStoredUnderTheOutDir() throws Exception {
        MockMultipartFile file = new MockMultipartFile("uploadFile", "r.html", "text/html", "<html>r</html>".getBytes());

        String answer = mockMvc.perform(multipart("/api/v1/upload").file(file)
                .param("storeFileName", "node1-1611/20261217/r.html").param("sourceHostName", "node1"))
                .andReturn().getResponse().getContentAsString();

        assertThat(answer).isEqualTo("success");
        // The stored path is the configured out-dir, target/test-wsr under the working directory,
        // joined with storeFileName.
        File stored = new File(System.getProperty("user.dir"), "target/test-wsr/node1-1611/20261217/r.html");
        assertThat(FileUtil.readUtf8String(stored)).isEqualTo("<html>r</html>");
        // A name that climbs out of the out-dir makes the controller throw; MockMvc rethrows the
        // exception, so the exception is asserted instead of a response.
        assertThatThrownBy(() -> mockMvc.perform(multipart("/api/v1/upload").file(file)
                .param("storeFileName", "../../x.html").param("sourceHostName", "node1")))
                .hasMessageContaining("Invalid store file name");
    }

    @Test
    void configRefreshesAndAnswersTheAlarmDescriptions() throws Exception {
        // The alarm ID and its ON switch come from the loaded alarm description settings.
        assertThat(mockMvc.perform(get("/api/v1/config")).andReturn().getResponse().getContentAsString())
                .contains("\"alarmId\":\"1003022\"", "\"alarmSwitch\":\"ON\"");
    }
}
