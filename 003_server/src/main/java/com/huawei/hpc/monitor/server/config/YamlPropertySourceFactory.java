/*
 * Lets @PropertySource read YAML by passing the resource to Spring Boot's
 * YamlPropertySourceLoader.
 */
package com.huawei.hpc.monitor.server.config;

import java.io.IOException;

import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

/**
 * 为@PropertySource加载YAML格式的配置文件
 */
public class YamlPropertySourceFactory implements PropertySourceFactory {
    @Override
    public PropertySource<?> createPropertySource(String name, EncodedResource resource) throws IOException {
        // When @PropertySource gives no name, the file name serves as the source name.
        String sourceName = name != null ? name : resource.getResource().getFilename();
        // Only the first document is kept, so later sections of a multi-document file are ignored,
        // and an empty file gives an empty list that makes get(0) throw.
        return new YamlPropertySourceLoader().load(sourceName, resource.getResource()).get(0);
    }
}
