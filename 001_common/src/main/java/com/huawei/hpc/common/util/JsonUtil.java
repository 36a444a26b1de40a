/*
 * Converts between objects and JSON text through one shared Jackson ObjectMapper, and turns any
 * failure into a logged null, so callers must check for null instead of catching exceptions.
 */
package com.huawei.hpc.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON转换工具类，转换失败时返回null
 */
public class JsonUtil {
    private static final Logger log = LoggerFactory.getLogger(JsonUtil.class);

    /**
     * ObjectMapper is thread-safe for reads and writes once configured, and it is never
     * reconfigured here, so every call shares this one instance.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            log.warn("Cannot convert object to json: {}", e.getMessage());
            return null;
        }
    }

    public static <T> T toObject(String jsonStr, Class<T> clazz) {
        try {
            return MAPPER.readValue(jsonStr, clazz);
        } catch (Exception e) {
            // Parse failures are logged only at debug level; a null jsonStr makes Jackson throw,
            // and that also ends here as null.
            log.debug("Cannot convert text to {}: {}", clazz.getSimpleName(), e.getMessage());
            return null;
        }
    }
}
