/*
 * Checks how checkConfigurerGroupJobs turns the server's group config into registered group jobs.
 * Switch-offs that name a group or a task are applied to the pulled config, which is then saved to
 * ServerConfig.info. When the server fails, the saved file is used, and without it the built-in
 * groups are used.
 */
package com.huawei.hpc.monitor.agent.scheduled;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.io.FileUtil;

import com.huawei.hpc.common.monitor.entity.SubTaskDTO;
import com.huawei.hpc.monitor.agent.AgentTestBase;
import com.huawei.hpc.monitor.agent.scheduled.job.impl.GsOmStatusJobImpl;

import java.io.File;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class FixedScheduledTaskTest extends AgentTestBase {
    /**
     * Lives in the working directory; cleanUp deletes it and clears the switch-offs, so neither
     * carries over into the next test.
     */
    private static final File STORED = new File(System.getProperty("user.dir"), "ServerConfig.info");

    /**
     * Two groups; the default host entry switches off all of g2 and the single task
     * sqlCheckLongSQL, which comes after a comma and a space, so the result shows that the list is
     * trimmed.
     */
    private static final String CONFIG = "{\"groupTaskList\":["
            + "{\"groupName\":\"g1\",\"groupCron\":\"0 0/5 * * * ?\",\"enabled\":true,\"taskList\":["
            + "{\"taskGroup\":\"g1\",\"taskKey\":\"gsOmStatus\",\"enabled\":true},"
            + "{\"taskGroup\":\"g1\",\"taskKey\":\"sqlCheckLongSQL\",\"enabled\":true}]},"
            + "{\"groupName\":\"g2\",\"groupCron\":\"0 0/10 * * * ?\",\"enabled\":true,\"taskList\":["
            + "{\"taskGroup\":\"g2\",\"taskKey\":\"sqlCheckFailOver\",\"enabled\":true}]}],"
            + "\"extAlertInfoList\":[{\"clusterHostInfo\":\"default\",\"switchOffTasks\":\"g2, sqlCheckLongSQL\"}]}";

    @Autowired
    private FixedScheduledTask task;

    @Autowired
    private ConfigurerGroupJobManager manager;

    @Autowired
    private GsOmStatusJobImpl omStatusJob;

    @AfterEach
    void cleanUp() {
        FileUtil.del(STORED);
        agentConfig.setSwitchOffTasks(null);
    }

    @Test
    void pulledGroupsAreRegisteredWithTheirSwitchOffsAndSaved() {
        // Emptied first, so the final check shows that the pull restored the local host's primary
        // role.
        agentConfig.getDbRoleMap().clear();
        monitorConfig = CONFIG;

        task.checkConfigurerGroupJobs();

        // g2 is switched off as a group, and g1 keeps only gsOmStatus because sqlCheckLongSQL is
        // switched off by its task key.
        assertThat(manager.getRegisteredGroupTasks()).containsKey("g1").doesNotContainKey("g2");
        assertThat(manager.getRegisteredGroupTasks().get("g1").getTaskList().stream().map(SubTaskDTO::getTaskKey)
                .collect(Collectors.toList())).containsExactly("gsOmStatus");
        assertThat(agentConfig.getDbRoleMap()).containsEntry(agentConfig.getCurrentHostName(), "primary");
        assertThat(FileUtil.readUtf8String(STORED)).contains("\"groupName\":\"g1\"");
    }

    @Test
    void unreachableServerFallsBackToTheSavedConfigThenToTheDefaults() {
        // monitorConfig is null, so the server answers 500 and the saved file is used; the test
        // expects both g1 and g2 from it.
        FileUtil.writeUtf8String(CONFIG, STORED);
        task.checkConfigurerGroupJobs();
        assertThat(manager.getRegisteredGroupTasks()).containsKeys("g1", "g2").doesNotContainKey("statusGroup");

        // Registers the status gauges, so that the null check at the end shows the fallback to
        // defaults removes them.
        omStatusJob.run();
        FileUtil.del(STORED);
        // With neither the server nor the file, the three built-in groups replace g1 and g2.
        task.checkConfigurerGroupJobs();

        assertThat(manager.getRegisteredGroupTasks()).containsKeys("statusGroup", "sqlCheckGroup", "gsCheckGroup")
                .doesNotContainKeys("g1", "g2");
        assertThat(registry.find("gauss_db_gs_om_cluster_status").gauge()).isNull();
    }
}
