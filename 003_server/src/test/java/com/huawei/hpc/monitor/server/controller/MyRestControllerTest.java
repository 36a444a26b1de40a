/*
 * Exercises the utility endpoints: a test mail and a ping mail sent through the configured SMTP
 * server, and DES encryption that DESUtil.decode reverses. It also makes quick checks against the
 * search, Redis, mail-config and path endpoints.
 */
package com.huawei.hpc.monitor.server.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.huawei.hpc.common.util.DESUtil;
import com.huawei.hpc.monitor.server.ServerTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class MyRestControllerTest extends ServerTestBase {
    /**
     * Sends a GET to the URL and returns the response body as text.
     */
    private String getText(String url) throws Exception {
        return mockMvc.perform(get(url)).andReturn().getResponse().getContentAsString();
    }

    @Test
    void testMailsGoThroughTheConfiguredServerWithTheDecryptedPassword() throws Exception {
        assertThat(getText("/api/v1/sendMail")).isEqualTo("success");
        String answer = mockMvc.perform(post("/api/v1/pingMail").contentType(MediaType.APPLICATION_JSON)
                .content("{\"toAddress\":\"a@localhost\",\"subject\":\"ping\",\"content\":\"ping body\"}"))
                .andReturn().getResponse().getContentAsString();

        assertThat(answer).isEqualTo("success");
        // No await is used, so both endpoints must have sent their mail before answering, in call
        // order.
        assertThat(subjects()).containsExactly("Test Email", "ping");
        assertThat(body(1)).contains("ping body");
    }

    @Test
    void desEncryptGivesTheTextTheMailPasswordTakes() throws Exception {
        String cipher = getText("/api/v1/desEncrypt?text=secret");

        assertThat(cipher).isNotEqualTo("secret");
        assertThat(DESUtil.decode(cipher)).isEqualTo("secret");
    }

    @Test
    void miscChecksAnswer() throws Exception {
        // One alarm hit is placed in the search reply so that testsearch has a document to return.
        esHits = "[{\"_index\":\"gaussdb-alarm-2021.11\",\"_type\":\"_doc\",\"_id\":\"1\",\"_score\":1.0,"
                + "\"_source\":{\"alarm_id\":\"1003022\",\"alarm_ip\":\"10.243.37.225\"}}]";

        assertThat(getText("/api/v1/testsearch")).contains("\"alarm_id\":\"1003022\"");
        // Exact text expected from testRedis, including the mail host value read from
        // configuration.
        assertThat(getText("/api/v1/testRedis")).isEqualTo("mytetvalue------mailhost:127.0.0.1");
        assertThat(getText("/api/v1/testMailConfig")).startsWith("ops@localhost<br>");
        // Only checks that some path is returned, since its value depends on the machine.
        assertThat(getText("/api/v1/getPath")).isNotEmpty();
    }
}
