/*
 * Checks when gsCheck NG reports turn into mail: repeats of the same NG items for a cluster are
 * held back, and a changed set is mailed. Per-cluster alert groups can exclude items or opt out of
 * the server rules. The shared group list is swapped for one test and restored afterwards, so
 * later tests in the same Spring context see the configured groups.
 */
package com.huawei.hpc.monitor.server.msg;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.hutool.json.JSONObject;

import com.huawei.hpc.common.monitor.entity.ExtAlertInfoDTO;
import com.huawei.hpc.monitor.server.ServerTestBase;
import com.huawei.hpc.monitor.server.config.ExtAlertConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

class WarnMailServiceTest extends ServerTestBase {
    @Autowired
    private ExtAlertConfig extAlertConfig;

    /**
     * Holds the groups as they were before a test replaced them; null means there is nothing to
     * restore.
     */
    private List<ExtAlertInfoDTO> configured;

    @AfterEach
    void restoreAlertSettings() {
        if (configured != null) {
            extAlertConfig.setExtGroups(configured);
        }
    }

    /**
     * Posts a gsCheck report for scene os with one NG line per item. It then sleeps 800 ms so
     * asynchronous handling has time to mail, which the checks that expect no mail rely on.
     */
    private void gsCheckNg(String cluster, String... items) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String item : items) {
            lines.add("{\"item\":\"" + item + "\",\"result\":\"NG\",\"data\":\"x\"}");
        }
        JSONObject body = new JSONObject();
        body.put("monitorFloatIp", cluster);
        body.put("monitorType", "gsCheck");
        body.put("monitorSceneName", "os");
        body.put("monitorResult", lines);
        mockMvc.perform(post("/api/v1/collect").contentType(MediaType.APPLICATION_JSON).content(body.toString()));
        Thread.sleep(800);
    }

    @Test
    void sameNgItemsAreHeldBackForADayButChangedOnesAreMailed() throws Exception {
        gsCheckNg("c1", "CheckCPU");
        await(() -> subjects().size() == 1);

        gsCheckNg("c1", "CheckCPU");
        // The same single item again within the day sends no second mail.
        assertThat(subjects()).hasSize(1);

        // Adding CheckDisk changes the NG set, so the whole set is mailed.
        gsCheckNg("c1", "CheckCPU", "CheckDisk");
        await(() -> subjects().size() == 2);
        assertThat(body(1)).contains("CheckCPU", "CheckDisk");
    }

    @Test
    void excludedItemsAndClustersOffTheServerRulesAreNotMailed() throws Exception {
        configured = extAlertConfig.getExtGroups();
        // A copy, so the list object kept for restoring stays unchanged.
        List<ExtAlertInfoDTO> groups = new ArrayList<>(configured);
        // c-excl keeps the server rules but excludes CheckCPU and CheckMemory from its mails.
        groups.add(group("c-excl", "yes", Map.of("excludeItems", "CheckCPU,CheckMemory")));
        // c-own does not use the server default rule and has no gsCheck mail settings, so its NG
        // items produce no mail.
        groups.add(group("c-own", "no", null));
        extAlertConfig.setExtGroups(groups);

        gsCheckNg("c-excl", "CheckCPU");
        gsCheckNg("c-own", "CheckDisk");
        assertThat(subjects()).isEmpty();

        // A non-excluded item for c-excl still produces a mail, and the excluded item is left out
        // of the body.
        gsCheckNg("c-excl", "CheckDisk");
        await(() -> subjects().size() == 1);
        assertThat(body(0)).contains("CheckDisk").doesNotContain("CheckCPU");
    }

    private static ExtAlertInfoDTO group(String hosts, String useServerDefaultRule, Map<String, String> warnMail) {
        ExtAlertInfoDTO group = new ExtAlertInfoDTO();
        group.setClusterHostInfo(hosts);
        group.setToMailAddress("dba@localhost");
        group.setUseServerDefaultRule(useServerDefaultRule);
        group.setGscheckWarnMail(warnMail);
        return group;
    }
}
