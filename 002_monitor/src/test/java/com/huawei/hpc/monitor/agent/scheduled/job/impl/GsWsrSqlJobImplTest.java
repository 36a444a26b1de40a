/*
 * Checks how the WSR report job picks windows with a 30-minute period. With no record of an
 * earlier report, it makes the first window of the day, uploads and deletes the report, and
 * records the window. While the current window is still open, it makes no new report but uploads
 * any reports left in the directory.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import com.huawei.hpc.monitor.agent.AgentTestBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class GsWsrSqlJobImplTest extends AgentTestBase {
    private static final File WSR_DIR = new File(System.getProperty("user.dir"), "wsr");

    @Autowired
    private GsWsrSqlJobImpl job;

    @Test
    void firstReportCoversTheFirstWindowOfTheDayAndIsUploaded() throws IOException {
        FileUtil.del(WSR_DIR);
        // periodTime is in minutes, so the first window runs from 00:00 to 00:30 and the report is
        // named begin_end in yyyyMMddHHmmss form.
        job.setExternalParam(Map.of("periodTime", 30));

        job.run();

        String today = DateUtil.format(new Date(), "yyyyMMdd");
        String reportName = today + "000000_" + today + "003000.html";
        assertThat(sent("/api/v1/upload", reportName, "WSR report")).hasSize(1);
        assertThat(new File(WSR_DIR, reportName)).doesNotExist();
        assertThat(Files.getPosixFilePermissions(WSR_DIR.toPath())).doesNotContain(PosixFilePermission.OTHERS_WRITE);
        // The window is stored as wsr time arguments, which a later run reads to find where the
        // last window ended.
        assertThat(FileUtil.readUtf8String(new File(WSR_DIR, "lastReportTime.dat")))
                .isEqualTo("--begin-time=" + today + " 00:00:00 --end-time=" + today + " 00:30:00");
    }

    @Test
    void openWindowMakesNoReportButRetriesTheReportsLeftBehind() {
        FileUtil.del(WSR_DIR);
        // The last window ended 10 minutes ago, under the 30-minute period, so no new window is
        // due yet.
        String lastEnd = DateUtil.format(DateUtil.offsetMinute(new Date(), -10), "yyyyMMdd HH:mm:ss");
        FileUtil.writeUtf8String("--begin-time=x --end-time=" + lastEnd, new File(WSR_DIR, "lastReportTime.dat"));
        File leftOver = FileUtil.writeUtf8String("old report", new File(WSR_DIR, "20200101000000_20200101003000.html"));
        job.setExternalParam(Map.of("periodTime", 30));

        job.run();

        assertThat(sent("/api/v1/upload", "20200101000000_20200101003000.html", "old report")).hasSize(1);
        // Uploading the leftover report is the only request, and the file is removed afterwards.
        assertThat(REQUESTS).hasSize(1);
        assertThat(leftOver).doesNotExist();
        FileUtil.del(WSR_DIR);
    }
}
