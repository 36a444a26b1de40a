/*
 * Starts the monitor server with scanning over the server and common packages, with scheduling,
 * async methods and caching enabled. It also provides a Redisson client built from the same
 * spring.redis host and port that Spring Data Redis uses.
 */
package com.huawei.hpc.monitor.server;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 监控服务端启动类。Bean以全限定类名命名，使common与server中同名的配置类可以共存。
 */
@SpringBootApplication(scanBasePackages = {"com.huawei.hpc.monitor.server", "com.huawei.hpc.common"},
        nameGenerator = FullyQualifiedAnnotationBeanNameGenerator.class)
@EnableScheduling
@EnableAsync
@EnableCaching
public class MonitorServerApplication {
    public static void main(String[] args) {
        SpringApplication.run(MonitorServerApplication.class, args);
    }

    /**
     * 与Spring Data Redis使用同一个Redis
     */
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient(@Value("${spring.redis.host}") String host,
            @Value("${spring.redis.port}") int port) {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://" + host + ":" + port);
        // The destroyMethod shutdown closes this client when the context closes.
        return Redisson.create(config);
    }
}
