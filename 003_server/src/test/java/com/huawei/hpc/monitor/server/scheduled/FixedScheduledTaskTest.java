/*
 * Covers two maintenance jobs of FixedScheduledTask. The first loads an external YAML file that
 * replaces the alarm descriptions, monitor tasks, report settings and alert groups. The second
 * zips report folders older than fifteen days into an archives tree. The external-config test
 * restores the config path in a finally block and refreshes, so later tests in the shared context
 * see the normal settings.
 */
package com.huawei.hpc.monitor.server.scheduled;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import com.huawei.hpc.common.config.CommonConfig;
import com.huawei.hpc.common.config.DefaultMonitorTaskConfig;
import com.huawei.hpc.common.config.DefaultWsrTaskConfig;
import com.huawei.hpc.monitor.server.ServerTestBase;
import com.huawei.hpc.monitor.server.config.AlarmDescProperties;
import com.huawei.hpc.monitor.server.config.ExtAlertConfig;

import java.io.File;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class FixedScheduledTaskTest extends ServerTestBase {
    @Autowired
    private FixedScheduledTask task;

    @Autowired
    private CommonConfig commonConfig;

    @Autowired
    private AlarmDescProperties alarmDescProperties;

    @Autowired
    private DefaultMonitorTaskConfig monitorTaskConfig;

    @Autowired
    private DefaultWsrTaskConfig wsrTaskConfig;

    @Autowired
    private ExtAlertConfig extAlertConfig;

    @Test
    void externalConfigReplacesTheAlarmsTasksWsrAndAlertSettings() {
        String original = commonConfig.getExtConfigPath();
        // One file under the ext-config folder carries all four sections.
        File ext = FileUtil.writeUtf8String(String.join("\n",
                "alarmdesc:",
                "  alarmList:",
                "    - {alarmId: '42', alarmName: ext alarm, alarmSwitch: 'ON'}",
                "monitortask:",
                "  scheduledGroups: [{groupName: extGroup, groupCron: '0 0/7 * * * ?', enabled: true}]",
                "  subTasks: [{taskGroup: extGroup, taskKey: gsOmStatus, enabled: true}]",
                "wsr: {outDir: /tmp/ext-wsr, time: 60, enabled: false}",
                "extalert:",
                "  extGroups: [{clusterHostInfo: 'db9', toMailAddress: 'db9@localhost'}]"),
                new File(System.getProperty("user.dir"), "target/ext-config/application-alarmdesc.yml"));
        // The loader is given a directory, so the file's parent folder is configured.
        commonConfig.setExtConfigPath(ext.getParent());
        try {
            // Each bean is replaced rather than merged, so each list holds only the entries from
            // the file.
            task.dynamicLoadExtConfig();

            assertThat(alarmDescProperties.getAlarmList()).extracting("alarmId").containsExactly("42");
            assertThat(monitorTaskConfig.getScheduledGroups()).extracting("groupName").containsExactly("extGroup");
            assertThat(wsrTaskConfig.getOutDir()).isEqualTo("/tmp/ext-wsr");
            assertThat(wsrTaskConfig.getTime()).isEqualTo(60);
            assertThat(extAlertConfig.getExtAlertInfo("db9").getToMailAddress()).isEqualTo("db9@localhost");
        } finally {
            commonConfig.setExtConfigPath(original);
            // Reloads the normal configuration after the path is restored.
            task.refreshConfigs();
        }
    }

    @Test
    void reportFoldersOlderThanFifteenDaysAreZippedUnderArchives() {
        File root = new File(wsrTaskConfig.getOutDir());
        // Starts from an empty out-dir so that files from earlier tests do not affect what is
        // archived.
        FileUtil.del(root);
        String today = DateUtil.format(new Date(), "yyyyMMdd");
        // A folder dated long ago must be archived, while the one named with today's date must
        // stay.
        FileUtil.writeUtf8String("old", new File(root, "node1-1611/20200101/a.html"));
        FileUtil.writeUtf8String("new", new File(root, "node1-1611/" + today + "/b.html"));

        task.archiveWsrReports();

        // The archive layout is archives, then the host folder, then the year and month, then a
        // zip named after the day folder; the source folder is removed.
        assertThat(new File(root, "archives/node1-1611/202001/20200101.zip")).isFile();
        assertThat(new File(root, "node1-1611/20200101")).doesNotExist();
        assertThat(new File(root, "node1-1611/" + today + "/b.html")).isFile();
    }
}
