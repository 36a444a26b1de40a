/*
 * Starts the agent with component scanning over the agent and common packages and turns on
 * @Scheduled processing. It also publishes every IConfigurerJob bean as one map, so jobs can be
 * found by name.
 */
package com.huawei.hpc.monitor.agent;

import com.huawei.hpc.monitor.agent.scheduled.IConfigurerJob;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 监控Agent启动类
 */
@SpringBootApplication(scanBasePackages = {"com.huawei.hpc.monitor.agent", "com.huawei.hpc.common"})
@EnableScheduling
public class MonitorAgentApplication {
    public static void main(String[] args) {
        SpringApplication.run(MonitorAgentApplication.class, args);
    }

    /**
     * 所有任务Bean，以Bean名称（即任务Key）为键
     */
    @Bean
    public Map<String, IConfigurerJob> scheduledTaskJobMap(Map<String, IConfigurerJob> jobs) {
        // Spring fills a Map<String, IConfigurerJob> parameter with all beans of that type keyed
        // by bean name; returning it unchanged gives the map a bean name of its own for injection.
        return jobs;
    }
}
