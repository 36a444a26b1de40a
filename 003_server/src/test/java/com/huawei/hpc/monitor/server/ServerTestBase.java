/*
 * Gives integration tests a running server with its outside services replaced: GreenMail receives
 * its mail and an embedded HTTP server answers its Elasticsearch calls. Before each test, Redis
 * and a named cache are emptied. The HTTP server is created once per JVM inside the dynamic
 * property hook, and its random port is fed into the Elasticsearch URI property. Subclasses send
 * requests through mockMvc, wait with await for asynchronous mail or store changes, and then read
 * the mails through subjects and body.
 */
package com.huawei.hpc.monitor.server;

import static org.assertj.core.api.Assertions.fail;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.CacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Starts the server against the Redis on 127.0.0.1:6379 (emptied before each test), GreenMail as
 * its SMTP server (user monitor, password secret: the DES text of it is in application.yml) and
 * a small HTTP server in place of Elasticsearch, whose searches answer {@link #esHits}.
 */
@SpringBootTest(properties = {"mail.smtp-port=3025", "wsr.out-dir=${user.dir}/target/test-wsr"})
@AutoConfigureMockMvc
public abstract class ServerTestBase {
    // The user and password must match the mail account the server under test logs in with, or
    // sending fails authentication.
    @RegisterExtension
    protected static final GreenMailExtension GREEN_MAIL = new GreenMailExtension(ServerSetupTest.SMTP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("monitor", "secret"));

    /** The hits array that every search of the Elasticsearch stand-in answers. */
    protected static volatile String esHits = "[]";

    // Static and created at most once, so every Spring context built in this JVM points at the
    // same port.
    private static HttpServer elasticsearch;

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    private RedisConnectionFactory redisConnectionFactory;

    @Autowired
    private CacheManager cacheManager;

    @DynamicPropertySource
    static void elasticsearchUri(DynamicPropertyRegistry properties) throws IOException {
        // This hook can run more than once in a JVM; the null check keeps a single server and a
        // single port.
        if (elasticsearch == null) {
            // Port 0 lets the operating system pick a free port, which is read back below.
            elasticsearch = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            elasticsearch.createContext("/", ServerTestBase::answer);
            elasticsearch.start();
        }
        // The supplier reads the port when the property is resolved, after the server has started.
        properties.add("spring.elasticsearch.uris", () -> "http://127.0.0.1:" + elasticsearch.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange) throws IOException {
        // The request body is consumed in full and discarded before the reply is written.
        exchange.getRequestBody().readAllBytes();
        // Paths ending in /_search get a one-shard search reply that wraps the current esHits. Any
        // other path, such as the client's initial info request, gets a fixed cluster info reply.
        String reply = exchange.getRequestURI().getPath().endsWith("/_search")
                ? "{\"took\":1,\"timed_out\":false,\"_shards\":{\"total\":1,\"successful\":1,\"skipped\":0,\"failed\":0},"
                        + "\"hits\":{\"total\":{\"value\":1,\"relation\":\"eq\"},\"max_score\":1.0,\"hits\":" + esHits + "}}"
                : "{\"name\":\"es\",\"cluster_name\":\"es\",\"cluster_uuid\":\"es\",\"version\":{\"number\":\"7.17.15\","
                        + "\"build_flavor\":\"default\",\"build_type\":\"tar\",\"build_hash\":\"x\",\"build_date\":"
                        + "\"2023-11-10T22:03:46.987399016Z\",\"build_snapshot\":false,\"lucene_version\":\"8.11.1\","
                        + "\"minimum_wire_compatibility_version\":\"6.8.0\",\"minimum_index_compatibility_version\":"
                        + "\"6.0.0\"},\"tagline\":\"You Know, for Search\"}";
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The Elasticsearch client checks this product header and rejects replies that lack it.
        exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
        // Giving the exact byte length makes the reply carry a Content-Length instead of being
        // chunked.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @BeforeEach
    void emptyTheStores() {
        // Only the database selected by this connection is flushed.
        redisConnectionFactory.getConnection().flushDb();
        // The server also keeps state in this cache, and that state would otherwise carry over
        // between tests.
        cacheManager.getCache("CACHE_24H").clear();
        // Reset so that hits set by one test do not leak into the next.
        esHits = "[]";
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 100 tries, so the limit is about 10 s plus the time the
        // checks take; the test fails when the tries run out.
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("condition not met in 10 s");
    }

    /** Subjects of the mails received so far, decoded. */
    protected static List<String> subjects() {
        // Subjects are listed in the order GreenMail received the messages.
        return Arrays.stream(GREEN_MAIL.getReceivedMessages()).map(ServerTestBase::subject).collect(Collectors.toList());
    }

    private static String subject(MimeMessage message) {
        try {
            // The checked exception is wrapped so that this method can be used inside a stream
            // map.
            return message.getSubject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decoded text of every part of the mail at this index. */
    protected static String body(int index) throws Exception {
        return text(GREEN_MAIL.getReceivedMessages()[index].getContent());
    }

    private static String text(Object content) throws Exception {
        // Multipart content is flattened by recursion, joining the text of nested parts in order.
        if (content instanceof Multipart) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((Multipart) content).getCount(); i++) {
                sb.append(text(((Multipart) content).getBodyPart(i).getContent()));
            }
            return sb.toString();
        }
        // Non-breaking space entities from HTML bodies become plain spaces so assertions can match
        // ordinary text.
        return String.valueOf(content).replace("&nbsp;", " ");
    }
}
