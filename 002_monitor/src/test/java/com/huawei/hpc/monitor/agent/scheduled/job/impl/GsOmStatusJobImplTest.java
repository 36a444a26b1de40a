/*
 * Tests the om status job. A full run registers the cluster, instance, host, AZ and float IP
 * gauges, posts the status, and rebuilds the agent's role map and cluster string. A /mock status
 * applies to one run only, and a failed command is posted under its error code.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.huawei.hpc.monitor.agent.AgentTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

class GsOmStatusJobImplTest extends AgentTestBase {
    @Autowired
    private GsOmStatusJobImpl job;

    @Autowired
    private MockMvc mockMvc;

    @Test
    void queriesTheClusterRegistersGaugesAndPostsTheStatus() {
        // Cleared, so the final assertion shows that the run rebuilt the cluster string from the
        // query output.
        agentConfig.setCurrentDbClusterInfo(null);
        job.run();

        assertThat(gauge("gauss_db_gs_om_cluster_status", "azState", "single_az")).isEqualTo(1.0);
        assertThat(gauge("gauss_db_gs_om_instance_status_db_in_group", "instanceName", "DB_2")).isEqualTo(1.0);
        assertThat(gauge("gauss_db_gs_om_host_status", "ip", "127.0.0.2")).isEqualTo(1.0);
        assertThat(gauge("gauss_db_gs_om_az_status", "az", "AZ1")).isEqualTo(1.0);
        assertThat(gauge("gauss_db_gs_om_float_ip", "floatIp", "127.0.0.10")).isEqualTo(1.0);
        assertThat(sent("/api/v1/collect", "\"monitorType\":\"omStatus\"", "DB_2", "\"balanced\":true")).hasSize(1);
        // The run also records roles: the host standby1 is stored as standby.
        assertThat(agentConfig.getDbRoleMap()).containsEntry("standby1", "standby");
        assertThat(agentConfig.getCurrentDbClusterInfo()).isEqualTo(CLUSTER);
    }

    @Test
    void hostNamedByThePrefixOfAnotherLeavesTheOtherHostsAddressAlone() {
        // db1 is a prefix of db10; a prefix match would give DB_2 the address of db1, so the
        // expected string, built as INSTANCE:name,HOST:address:port joined by semicolons, keeps
        // db10's address for DB_2.
        agentConfig.refreshHostInfo(List.of("0:OK", "AZ : AZ1 HOST : db1 IP : 127.0.0.1 STATUS : ONLINE",
                "AZ : AZ1 HOST : db10 IP : 127.0.0.2 STATUS : ONLINE",
                "INSTANCE : DB_1 ID : 4 PORT : 1611 ROLE : primary STATUS : ONLINE HOST : db1",
                "INSTANCE : DB_2 ID : 5 PORT : 1611 ROLE : standby STATUS : ONLINE HOST : db10"));

        assertThat(agentConfig.getCurrentDbClusterInfo())
                .startsWith("INSTANCE:DB_1,HOST:127.0.0.1:1611;INSTANCE:DB_2,HOST:127.0.0.2:1611");
    }

    @Test
    void mockedStatusIsReportedByTheNextRunOnly() throws Exception {
        // The parameter takes the form instance:status; DB_2:Down goes into the next run's output,
        // where the gauge reads 0.0 and the post shows the Down line.
        mockMvc.perform(get("/mock").param("status", "DB_2:Down"));

        job.run();
        assertThat(gauge("gauss_db_gs_om_instance_status_db_in_group", "instanceName", "DB_2")).isEqualTo(0.0);
        assertThat(sent("/api/v1/collect", "STATUS : Down HOST : standby1")).hasSize(1);

        // The second run reads the usual output again, so the gauge returns to 1.0.
        job.run();
        assertThat(gauge("gauss_db_gs_om_instance_status_db_in_group", "instanceName", "DB_2")).isEqualTo(1.0);
    }

    @Test
    void failedCommandIsPostedAsExceptionWithItsErrorCode() {
        // When the result starts with 500:, the error code from the output becomes the monitorType
        // and the scene name is Exception.
        job.parseResult(List.of("500:Exception", "ERROR: GS-00332 connect failed"));

        assertThat(sent("/api/v1/collect", "\"monitorType\":\"GS-00332\"", "\"monitorSceneName\":\"Exception\""))
                .hasSize(1);
    }
}
