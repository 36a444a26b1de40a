/*
 * Runs gs check jobs against the tool output of the test environment. The tests cover the per-item
 * status gauges, the per-instance metric gauges, the exclusion list and the rule that checks run
 * on the primary only.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.huawei.hpc.monitor.agent.AgentTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AbstractGsCheckJobTest extends AgentTestBase {
    @Autowired
    private GsCheckInstStatusJobImpl instStatusJob;

    @Autowired
    private GsCheckDbStatusJobImpl dbStatusJob;

    @Test
    void runsTheSceneRegistersEveryItemAndPostsTheLines() {
        instStatusJob.run();

        // Each item of the instStatus scene gets a status series keyed by itemName; DB_1's
        // connection count and connection usage are both exported per instance as 90.0.
        assertThat(gauge("gauss_db_gs_check_status", "itemName", "CheckConnCount")).isEqualTo(0.0);
        assertThat(gauge("gauss_db_gs_check_status", "itemName", "CheckInstStatus")).isEqualTo(1.0);
        assertThat(gauge("gauss_db_gs_check_conn_count", "dbinstance", "DB_1")).isEqualTo(90.0);
        assertThat(gauge("gauss_db_gs_check_conn_usage", "dbinstance", "DB_1")).isEqualTo(90.0);
        List<String> posts = sent("/api/v1/collect", "\"monitorType\":\"gsCheck\"", "\"monitorSceneName\":\"instStatus\"");
        assertThat(posts).hasSize(1);
        // One collect post carries the whole scene with the item names, and no line containing
        // "Parsing the check".
        assertThat(posts.get(0)).contains("CheckConnCount", "CheckInstStatus").doesNotContain("Parsing the check");
    }

    @Test
    void tablespaceUsageIsRegisteredPerInstanceAndTablespace() {
        dbStatusJob.run();

        // Tablespace usage is tagged by tablespace name as well as by instance; SYSTEM reads 35.2.
        assertThat(registry.find("gauss_db_gs_check_tablespace_usage").tag("tablespace_name", "SYSTEM").gauge().value())
                .isEqualTo(35.2);
    }

    @Test
    void excludedItemIsNotRegisteredAndItsSeriesIsRemoved() {
        // The first run registers CheckInstStatus, so the second run, with that item excluded, has
        // to remove an existing series, not just skip the item.
        instStatusJob.run();
        agentConfig.setExcludeGsCheckItems(List.of("CheckInstStatus"));
        try {
            instStatusJob.run();
        } finally {
            // Reset in finally because agentConfig is one bean shared by all the tests.
            agentConfig.setExcludeGsCheckItems(null);
        }

        assertThat(gauge("gauss_db_gs_check_status", "itemName", "CheckInstStatus")).isNull();
        assertThat(gauge("gauss_db_gs_check_status", "itemName", "CheckConnCount")).isEqualTo(0.0);
    }

    @Test
    void checksRunOnThePrimaryNodeOnly() {
        agentConfig.getDbRoleMap().put(agentConfig.getCurrentHostName(), "standby");

        // On a standby host executeCmd returns null instead of running anything, and so does a job
        // created with new outside Spring injection.
        assertThat(instStatusJob.executeCmd()).isNull();
        assertThat(new SqlCheckLongSQLJobImpl().executeCmd()).isNull();
    }
}
