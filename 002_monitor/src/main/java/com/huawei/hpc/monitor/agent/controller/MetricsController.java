/*
 * Serves the monitoring agent's HTTP endpoints: Prometheus scrape text from the meter registry, a
 * smoke-test run through GaussDbMonitorSmokingService, a plain listing of registered meters, and a
 * test upload of a local file to the configured server. The mock endpoints write three values into
 * the shared AgentConfig, and /cleanmock sets all three back to null. A test upload builds a path
 * under the working directory, checks with isInsideDir that it stays there, and only then posts
 * the file with uploadWsrFileToServer.
 */
package com.huawei.hpc.monitor.agent.controller;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.huawei.hpc.monitor.agent.config.AgentConfig;
import com.huawei.hpc.monitor.agent.config.ApplicationContextHelper;
import com.huawei.hpc.monitor.agent.service.GaussDbMonitorSmokingService;

import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MetricsController {
    private AgentConfig agentConfig = ApplicationContextHelper.getBean(AgentConfig.class);

    @Autowired
    private PrometheusMeterRegistry registry;
    @Autowired
    private GaussDbMonitorSmokingService smokingService;

    /**
     * The produces value is the Prometheus text exposition content type, which is what
     * registry.scrape() emits.
     */
    @GetMapping(path = "/metrics", produces = "text/plain; version=0.0.4; charset=utf-8")
    public String getMetrics(){
        return registry.scrape();
    }

    @GetMapping(path = "/smoking")
    public String smoking(@RequestParam("toMailAddress") String toAddress) {
        return smokingService.smoking(toAddress);
    }

    @GetMapping(path = "/mock")
    public String setMockStatus(@RequestParam("status") String mockStr) {
        agentConfig.setMockExceptionOmStatus(mockStr);
        return "mock success";
    }

    @GetMapping(path = "/mock2")
    public String setMockCount(@RequestParam("count") String mockStr) {
        // The value is routed by substring: one containing both names goes to DvHaSyncInfo, and
        // one containing neither is stored nowhere but still gets the success reply.
        if (mockStr.contains("DvHaSyncInfo")) {
            agentConfig.setMockExceptionDvHaSyncInfoCount(mockStr);
        } else if (mockStr.contains("LogicRepProgress")) {
            agentConfig.setMockExceptionLogicRepProgressCount(mockStr);
        }
        return "mock count success, count = " + mockStr;
    }

    @GetMapping(path = "/cleanmock")
    public String cleanMockValue() {
        agentConfig.setMockExceptionOmStatus(null);
        agentConfig.setMockExceptionDvHaSyncInfoCount(null);
        agentConfig.setMockExceptionLogicRepProgressCount(null);
        return "clean mock success";
    }

    @GetMapping(path = "/testRegistry")
    public String testRegistry() {
        StringBuilder sb = new StringBuilder();
        registry.getMeters().forEach(item -> {
            // Each meter ends with both "\r\n" and "<br>", so the list breaks lines as plain text
            // and in a browser.
            sb.append("Id:" + item.getId()).append(",  description:" + item.getId().getDescription());
            sb.append("\r\n").append("<br>");
        });
        return "registry.getMeters() = " + sb.toString();
    }

    @GetMapping(path = "/testupload")
    public String testUpload(@RequestParam("file") String fileName) {
        // The test files are taken from the agent's working folder.
        String baseDir = System.getProperty("user.dir") + File.separator;
        String testFileName  = baseDir;

        // An empty name falls back to te002.html in the working directory.
        if (fileName == null || fileName.length() == 0) {
            testFileName += "te002.html";
        } else {
            testFileName += fileName;
        }
        // For example, file "../x" gives base + "../x", which normalizes to the base's parent, so
        // the request is refused.
        if (!isInsideDir(baseDir, testFileName)) {
            return "invalid file name";
        }
        return uploadWsrFileToServer(testFileName);
    }

    /**
     * Both paths are made absolute and normalized before Path.startsWith, which compares whole
     * name elements, so "/app2/f" is not inside "/app". A string the platform cannot parse as a
     * path counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String fullFileName) {
        try {
            Path base = Paths.get(baseDir).toAbsolutePath().normalize();
            Path target = Paths.get(fullFileName).toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    private String uploadWsrFileToServer(String fullFileName) {
        File file = FileUtil.file(fullFileName);
        String uploadUrl = agentConfig.getServerUrl() + "/api/v1/upload";
        Map<String, Object> params = new HashMap<>();
        // Fixed form fields are sent with the file part under the names storeFileName,
        // sourceHostName and uploadFile.
        params.put("storeFileName", "D:\\test001\\");
        params.put("sourceHostName", "myhostname");
        params.put("uploadFile", file);

        // Chunked streaming with 1024 * 1024 = 1,048,576-byte chunks lets the body go out without
        // a preset length.
        HttpRequest httpRequest = HttpRequest.post(uploadUrl)
                .setChunkedStreamingMode(1024 * 1024)
                .form(params);
        HttpResponse httpResponse = httpRequest.execute();
        return httpResponse.toString();
    }
}
