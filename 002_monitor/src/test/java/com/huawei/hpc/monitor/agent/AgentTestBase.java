/*
 * Base for the agent's Spring Boot tests. A single embedded HTTP server on a random loopback port
 * receives everything the agent sends to the monitor server, and its URL is injected as
 * base.server-url before the context starts. Before each test the recorded requests, the served
 * config and the agent's host, role and cluster settings are reset. Subclasses run jobs or
 * endpoints, then inspect the traffic through sent and the metrics through gauge.
 */
package com.huawei.hpc.monitor.agent;

import com.huawei.hpc.monitor.agent.config.AgentConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the agent with the database tools' stand-ins on PATH (see the surefire settings) and a
 * small HTTP server in place of the monitor server: it records every request the agent sends and
 * answers /api/v1/monitorConfig with {@link #monitorConfig}, or fails while that is null.
 */
@SpringBootTest(properties = "wsr.enabled=false")
@AutoConfigureMockMvc
@AutoConfigureMetrics
public abstract class AgentTestBase {
    /**
     * Each entry holds the path and then the body; copy-on-write because the server thread appends
     * while the test thread reads and clears.
     */
    protected static final List<String[]> REQUESTS = new CopyOnWriteArrayList<>();

    /**
     * Volatile, so a value that a test writes is seen by the server's handler thread.
     */
    protected static volatile String monitorConfig;

    /** The cluster the stand-ins' data describes, as the agent names it. */
    protected static final String CLUSTER =
            "INSTANCE:DB_1,HOST:127.0.0.1:1611;INSTANCE:DB_2,HOST:127.0.0.2:1611;127.0.0.10";

    private static HttpServer server;

    @Autowired
    protected AgentConfig agentConfig;

    @Autowired
    protected PrometheusMeterRegistry registry;

    @DynamicPropertySource
    static void serverUrl(DynamicPropertyRegistry properties) throws IOException {
        // Runs for each context Spring builds; the null check makes every context reuse the one
        // server and its port.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", AgentTestBase::answer);
            server.start();
        }
        properties.add("base.server-url", () -> "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Read once into a local, so both decisions below see the same value even if a test
        // changes it mid-request.
        String config = monitorConfig;
        int code = 200;
        String reply = "success";
        // Config fetches are answered but not recorded, so REQUESTS holds only what the agent
        // pushed; every other path gets 200 with the text success.
        if (path.endsWith("/monitorConfig")) {
            code = config == null ? 500 : 200;
            reply = config == null ? "down" : config;
        } else {
            REQUESTS.add(new String[] {path, body});
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @BeforeEach
    void resetAgent() throws IOException {
        REQUESTS.clear();
        monitorConfig = null;
        // The local host is made primary, which lets jobs that run only on the primary proceed; a
        // test can put standby instead, and CLUSTER restores the cluster string that a run may
        // rewrite.
        agentConfig.setCurrentHostName(InetAddress.getLocalHost().getHostName());
        agentConfig.getDbRoleMap().put(agentConfig.getCurrentHostName(), "primary");
        agentConfig.setCurrentDbClusterInfo(CLUSTER);
    }

    /** Bodies the agent sent to the server path that contain every given text. */
    protected static List<String> sent(String path, String... texts) {
        // Matches the exact path and requires every text as a substring; with no texts every body
        // on that path is returned, for example sent(p, "A", "B") keeps the bodies that hold both
        // A and B.
        return REQUESTS.stream().filter(r -> r[0].equals(path)).map(r -> r[1])
                .filter(body -> List.of(texts).stream().allMatch(body::contains)).collect(Collectors.toList());
    }

    protected Double gauge(String name, String tagKey, String tagValue) {
        Gauge gauge = registry.find(name).tag(tagKey, tagValue).gauge();
        // Null when no gauge has that name and tag, so tests can assert that a series was never
        // registered or was removed.
        return gauge == null ? null : gauge.value();
    }
}
