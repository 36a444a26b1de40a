/*
 * Writes alarm log files under $GAUSSLOG/alarm and checks that only recent lines in the current
 * log set a gauge per alarm id to 0.0. The gauge goes back to 1.0 on a later run that finds no new
 * lines.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import com.huawei.hpc.monitor.agent.AgentTestBase;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AlarmLogCheckJobImplTest extends AgentTestBase {
    @Autowired
    private AlarmLogCheckJobImpl job;

    @Test
    void newAlarmLinesSetTheirGaugeToZeroUntilTheNextQuietRun() {
        File alarmDir = new File(System.getenv("GAUSSLOG"), "alarm");
        // The line from 120 minutes ago and the line that is not an alarm are ignored; only the
        // one-minute-old line counts as new.
        FileUtil.writeUtf8Lines(List.of(
                line(-120, "1002001"),
                line(-1, "1003022"),
                "not an alarm line"), new File(alarmDir, "alarm.log"));
        // A rotated file with a date in its name is not read, so its alarm gets no gauge.
        FileUtil.writeUtf8Lines(List.of(line(-1, "1009999")), new File(alarmDir, "alarm-2026-12-01.log"));

        job.run();
        assertThat(gauge("gauss_db_alarm_log_status", "alarm_id", "1003022")).isEqualTo(0.0);
        assertThat(gauge("gauss_db_alarm_log_status", "alarm_id", "1002001")).isNull();
        assertThat(gauge("gauss_db_alarm_log_status", "alarm_id", "1009999")).isNull();

        job.run();
        assertThat(gauge("gauss_db_alarm_log_status", "alarm_id", "1003022")).isEqualTo(1.0);
    }

    private static String line(int minutes, String alarmId) {
        // Pipe-separated fields: the timestamp in yyyy-MM-dd HH:mm:ss form, then the alarm id,
        // then the text and source fields.
        return DateUtil.formatDateTime(DateUtil.offsetMinute(new Date(), minutes)) + "|" + alarmId
                + " |容灾集群节点间连接异常 |CM |datanode |2";
    }
}
