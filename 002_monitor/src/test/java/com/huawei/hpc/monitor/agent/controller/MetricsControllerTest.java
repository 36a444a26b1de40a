/*
 * Drives the agent's HTTP endpoints through MockMvc in the shared test context: the metrics pages
 * after a job run, the smoking check and the test upload. Each test checks both the page text and
 * what reached the recording server in AgentTestBase.
 */
package com.huawei.hpc.monitor.agent.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import cn.hutool.core.io.FileUtil;

import com.huawei.hpc.monitor.agent.AgentTestBase;
import com.huawei.hpc.monitor.agent.scheduled.job.impl.SqlCheckLongSQLJobImpl;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

class MetricsControllerTest extends AgentTestBase {
    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private SqlCheckLongSQLJobImpl longSqlJob;

    private String getText(String url) throws Exception {
        return mockMvc.perform(get(url)).andReturn().getResponse().getContentAsString();
    }

    @Test
    void metricsAndMeterListShowTheJobsGauges() throws Exception {
        // One run registers the long-SQL gauge; it reads 0.0 because the query returns a row here,
        // which fails the check.
        longSqlJob.run();

        // The Prometheus text output closes the label set with a trailing comma, hence the ",}
        // 0.0" fragment.
        assertThat(getText("/metrics")).contains("gauss_db_check_long_sql{", "sceneName=\"LongSQL\",} 0.0");
        assertThat(getText("/testRegistry")).contains("name='gauss_db_check_long_sql'");
    }

    @Test
    void smokingPingsTheDatabaseAndTheServersMail() throws Exception {
        String page = getText("/smoking?toMailAddress=a@b");

        assertThat(page).contains("Ping DB Connection................................success",
                "sending smoking mail .............success");
        // Exactly one pingMail request carries the recipient given on the query string.
        assertThat(sent("/api/v1/pingMail", "\"toAddress\":\"a@b\"")).hasSize(1);
    }

    @Test
    void testUploadPostsTheFileToTheServer() throws Exception {
        // Written to the working directory, from which /testupload is expected to read the named
        // file.
        File file = FileUtil.writeUtf8String("report text", new File(System.getProperty("user.dir"), "te001.html"));
        try {
            assertThat(getText("/testupload?file=te001.html")).contains("success");
            assertThat(sent("/api/v1/upload", "report text")).hasSize(1);
            // A name with a parent-directory step is refused with this exact text.
            assertThat(getText("/testupload?file=../pom.xml")).isEqualTo("invalid file name");
        } finally {
            // Deleted in finally, so a failed assertion does not leave the file behind for the
            // next run.
            FileUtil.del(file);
        }
    }
}
