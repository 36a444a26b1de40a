/*
 * Wraps a RedisTemplate that uses string keys and JSON values carrying their Java type, so reads
 * return objects of the class that was written. Every public operation runs through call, which
 * turns any exception into a logged error and a fixed fallback of false, null or 0. The hash, set
 * and list writers that take seconds set the key's time-to-live through expire after writing. A
 * seconds value of zero or less leaves the expiry untouched.
 */
package com.huawei.hpc.monitor.server.util;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Component;

/**
 * Redis工具类。值以携带类型信息的JSON存储，读取时还原为存入时的类型；
 * Redis操作失败时记录日志并返回false/null。
 */
@Component
public class RedisUtil {
    private static final Logger log = LoggerFactory.getLogger(RedisUtil.class);

    /**
     * Created here rather than injected, so only the constructor below configures it.
     */
    private final RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();

    public RedisUtil(RedisConnectionFactory connectionFactory) {
        // Unknown JSON properties are ignored, so a stored value with properties the current class
        // lacks still reads back.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Default typing writes the class name into each non-final value as a property, so get and
        // hget return, for example, an InstanceStatus rather than a map. The LaissezFaire
        // validator allows any subtype named in the JSON.
        mapper.activateDefaultTyping(LaissezFaireSubTypeValidator.instance, ObjectMapper.DefaultTyping.NON_FINAL,
                JsonTypeInfo.As.PROPERTY);
        GenericJackson2JsonRedisSerializer valueSerializer = new GenericJackson2JsonRedisSerializer(mapper);
        redisTemplate.setConnectionFactory(connectionFactory);
        // Keys and hash keys are stored as plain UTF-8 strings, so they read the same in any Redis
        // client.
        redisTemplate.setKeySerializer(StringRedisSerializer.UTF_8);
        redisTemplate.setHashKeySerializer(StringRedisSerializer.UTF_8);
        redisTemplate.setValueSerializer(valueSerializer);
        redisTemplate.setHashValueSerializer(valueSerializer);
        // Must run after the serializers are set, because it initialises the template, and the
        // template refuses to work before this call.
        redisTemplate.afterPropertiesSet();
    }

    /**
     * Runs one Redis operation and returns failedValue instead of throwing, so callers get false
     * from set, for example, when Redis cannot be reached.
     */
    private <T> T call(Supplier<T> operation, T failedValue) {
        try {
            return operation.get();
        } catch (Exception e) {
            log.error("An error occurs while accessing redis.", e);
            return failedValue;
        }
    }

    public boolean expire(String key, long seconds) {
        // A non-positive seconds means no expiry is wanted and counts as success without
        // contacting Redis; otherwise a null reply from Redis counts as failure.
        return call(() -> seconds <= 0 || Boolean.TRUE.equals(redisTemplate.expire(key, seconds, TimeUnit.SECONDS)),
                false);
    }

    public Object get(String key) {
        return call(() -> redisTemplate.opsForValue().get(key), null);
    }

    public boolean set(String key, Object value) {
        return call(() -> {
            redisTemplate.opsForValue().set(key, value);
            return true;
        }, false);
    }

    public void del(String... keys) {
        // Deletes all the given keys in one call and drops the count of deleted keys.
        call(() -> redisTemplate.delete(Arrays.asList(keys)), null);
    }

    public Object hget(String key, String item) {
        return call(() -> redisTemplate.opsForHash().get(key, item), null);
    }

    public boolean hset(String key, String item, Object value, long seconds) {
        return call(() -> {
            redisTemplate.opsForHash().put(key, item, value);
            // The method's result is the expiry outcome, so a put that succeeded still returns
            // false if setting the TTL fails.
            return expire(key, seconds);
        }, false);
    }

    public Map<Object, Object> hmget(String key) {
        return call(() -> redisTemplate.opsForHash().entries(key), null);
    }

    public boolean hmset(String key, Map<Object, Object> map) {
        return call(() -> {
            redisTemplate.opsForHash().putAll(key, map);
            return true;
        }, false);
    }

    public void hdel(String key, Object... items) {
        call(() -> redisTemplate.opsForHash().delete(key, items), null);
    }

    public Set<Object> sGet(String key) {
        return call(() -> redisTemplate.opsForSet().members(key), null);
    }

    public long sSetAndTime(String key, long seconds, Object... values) {
        return call(() -> {
            Long count = redisTemplate.opsForSet().add(key, values);
            // The expiry outcome is ignored here, so the count of newly added members is returned
            // even when the TTL was not set; a null count becomes 0.
            expire(key, seconds);
            return count == null ? 0L : count;
        }, 0L);
    }

    public boolean lSet(String key, Object value, long seconds) {
        return call(() -> {
            redisTemplate.opsForList().rightPush(key, value);
            // As in hset, the push is reported through the result of expire.
            return expire(key, seconds);
        }, false);
    }

    public Object lPop(String key) {
        // Pops from the head, so with lSet pushing to the tail the list is read first in, first
        // out.
        return call(() -> redisTemplate.opsForList().leftPop(key), null);
    }
}
