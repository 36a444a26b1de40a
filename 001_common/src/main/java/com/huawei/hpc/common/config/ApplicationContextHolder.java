/*
 * Keeps the Spring context in a static field once the initializer has run, so code that is not
 * injected by Spring can still reach the context and its beans through static calls.
 */
package com.huawei.hpc.common.config;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 静态获取Spring上下文及其中的Bean。作为上下文初始化器注册(META-INF/spring.factories)，
 * 因此在任何Bean构造之前即持有上下文。agent与server各自的ApplicationContextHelper继承此类。
 */
public class ApplicationContextHolder implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    private static ApplicationContext applicationContext;

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        // Throws NullPointerException if called before initialize has stored the context; Spring
        // itself throws when no bean, or more than one bean, matches the type.
        return applicationContext.getBean(clazz);
    }
}
