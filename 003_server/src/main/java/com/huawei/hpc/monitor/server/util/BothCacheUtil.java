/*
 * Pairs an in-process Caffeine cache named CACHE_24H with Redis reached through RedisUtil. Writes
 * go to both stores, and reads ask Redis first, falling back to the local copy only when Redis
 * returns null. Errors from the local cache are mostly caught and logged so that the Redis result
 * is still returned; Redis calls are not wrapped. Hash items written with hset get an explicit
 * one-day Redis expiry, while the other writes use RedisUtil's own settings.
 */
package com.huawei.hpc.monitor.server.util;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.stereotype.Component;

@Component
public class BothCacheUtil {
    private static final Logger log = LoggerFactory.getLogger(BothCacheUtil.class);
    /**
     * caffine 一级缓存和redis二级缓存工具类。目前做一级缓存和二级缓存分层，只支持了部分方法。
     * 使用前请确认有没有添加cache代码或者添加对方法的支持
     */
    @Autowired
    private CacheManager caffCacheManager;
    @Autowired
    private RedisUtil redisUtil;

    /**
     * 按key在一级缓存中维护哈希项，并写入redis（过期时间一天）
     *
     * @param key
     * @param item
     * @param value
     * @return
     */
    public boolean hset(String key, String item, Object value) {
        try {
            // Each hash is held locally as one map under the key, with items as map entries.
            Map<String,Object> itemMap = getCaffCache().get(key, Map.class);
            if(itemMap == null){
                itemMap = new ConcurrentHashMap<>();
                // putIfAbsent followed by a fresh get means that if another thread stored a map
                // first, the item lands in that shared map rather than in the discarded new one.
                getCaffCache().putIfAbsent(key, itemMap);
                if(value != null) getCaffCache().get(key, Map.class).put(item,value);
            }else{
                if(value != null){
                    itemMap.put(item,value);
                }else{
                    // A null value removes the item locally, and for a new key nothing is added.
                    itemMap.remove(item);
                }
            }
        } catch (Exception e) {
            log.error("Failed while hset CaffCache. key:{}, item:{}", key, item, e);
        }
        // The Redis write happens even when the local update failed; 86400 = 24 × 60 × 60 seconds.
        return redisUtil.hset(key, item, value, 86400L);
    }

    public Object hget(String key, String item) {
        // A null from Redis, whether expired or missing, triggers the local lookup.
        Object objVal = redisUtil.hget(key, item);
        try {
            if(objVal == null){
                Map<String,Object> itemMap = getCaffCache().get(key, Map.class);
                if(itemMap != null) objVal = itemMap.get(item);
            }
        }catch (Exception e){
            log.error("Failed while hget CaffCache. key:{}, item:{}", key, item, e);
        }
        return objVal;
    }

    /**
     * 监控对象列表使用一级缓存
     * @param key
     * @param map
     * @return
     */
    public boolean hmset(String key, Map<Object, Object> map) {
        // Redis is written first, and its result is returned even if the local put fails.
        boolean val = redisUtil.hmset(key, map);
        try {
            getCaffCache().put(key, map);
        } catch (Exception e) {
            log.error("Failed while hmset CaffCache. key:{}", key, e);
        }

        return val;
    }

    /**
     * 监控对象列表使用一级缓存
     * @param key
     * @return
     */
    public Map<Object, Object> hmget(String key) {
        Map<Object, Object> objMap = redisUtil.hmget(key);
        if(objMap == null){
            // Unlike hget, this fallback is outside any try, so local-cache exceptions reach the
            // caller.
            objMap = getCaffCache().get(key, Map.class);
        }
        return objMap;
    }

    /**
     * 集合写入redis，并同步到一级缓存
     */
    public long sSetAndTime(String key, long time, Object... values) {
        long val = redisUtil.sSetAndTime(key, time, values);
        try {
            Set valSet = getCaffCache().get(key, Set.class);
            if (valSet == null) {
                // Uses the same putIfAbsent-then-get pattern as hset, backed by a concurrent key
                // set.
                getCaffCache().putIfAbsent(key, ConcurrentHashMap.newKeySet());
                valSet = getCaffCache().get(key, Set.class);
            }
            for (Object obj : values) {
                valSet.add(obj);
            }
        } catch (Exception e) {
            log.error("Failed while sSetAndTime CaffCache. key:{}", key, e);
        }

        return val;
    }

    /**
     * 一级缓存模式
     * @param key
     * @return
     */
    public Set<Object> sGet(String key) {
        Set<Object>  valSet= redisUtil.sGet(key);
        if(valSet == null){
            valSet = getCaffCache().get(key, Set.class);
        }
        return valSet;
    }

    public Object get(String key) {
        Object val = redisUtil.get(key);
        // A null key skips the local lookup.
        if(key != null && val == null){
            val = getCaffCache().get(key);
        }
        return val;
    }

    //一级缓存有变更，二级缓存也记录
    public boolean set(String key, Object value) {
        boolean val =redisUtil.set(key, value);
        try {
            getCaffCache().put(key, value);
        } catch (Exception e) {
            log.error("Failed while set CaffCache. key:{}", key, e);
        }
        return val;
    }

    public void del(String... key) {
        // Redis keys are deleted first, then each key is evicted locally. A local failure stops
        // the remaining evictions.
        redisUtil.del(key);
        try {
            for(String cacheKey : key){
                getCaffCache().evict(cacheKey);
            }

        } catch (Exception e) {
            log.error("Failed while evict CaffCache. key:{}", key, e);
        }
    }

    public void hdel(String key, Object... item) {
        redisUtil.hdel(key, item);
        try {
            // Items are removed locally only when a map for the key is already cached.
            Map<Object,Object> objMap = getCaffCache().get(key,Map.class);
            if(objMap != null){
                for(Object itemObj : item){
                    objMap.remove(itemObj);
                }
            }
        } catch (Exception e) {
            log.error("Failed while hdel CaffCache. key:{}", key, e);
        }
    }

    //获取24小时的一级缓存
    private CaffeineCache getCaffCache(){
        // The cast requires the cache manager to hand back Caffeine-backed caches for this name.
        return (CaffeineCache)caffCacheManager.getCache("CACHE_24H");
    }
}
