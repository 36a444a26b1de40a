/*
 * Publishes gauge metrics to a Prometheus registry, backing each gauge with a JobMeter holder
 * found by a string key built from the metric name and its tags. Tagged calls first add the DB
 * cluster tag, then turn the map into Micrometer tags and derive the key. resetMeterValue walks
 * the registered meters and rebuilds each key from the meter's tags, the same way the tagged gauge
 * method does, to write a default value. The removal helpers drop meters by name alone or by name
 * plus two matching tags.
 */
package com.huawei.hpc.monitor.agent.service;

import cn.hutool.core.map.MapUtil;

import com.huawei.hpc.monitor.agent.config.AgentConfig;
import com.huawei.hpc.monitor.agent.config.Constants;
import com.huawei.hpc.monitor.agent.scheduled.job.impl.JobMeter;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class MetricsRegistryService {

    private static final Logger log = LoggerFactory.getLogger(MetricsRegistryService.class);

    @Resource
    private PrometheusMeterRegistry meterRegistry;

    @Resource
    private AgentConfig agentConfig;

    @Resource
    private JobMeter jobMeter;

    private static final String DB_IP_PORT_KEY = "DbIpAndPort";

    /**
     * 设置gauge类型指标
     * @param name 指标名
     */
    public boolean gauge(String name, double value) {
        // The untagged variant uses the bare name as the holder key and adds no DB cluster tag.
        meterRegistry.gauge(name, jobMeter.updateAndGetMeter(name, value));
        return true;
    }

    /**
     * 添加指标：有状态的指标，状态值需要放在value中
     * @param name 指标名
     * @param maps 状态key value
     */
    public boolean gauge(String name, Map<String, Object> maps, int value) {
        // This mutates the caller's map, and the DbIpAndPort entry it may add becomes both a tag
        // and part of the key.
        appendCommonTags(maps);
        Tags tags = Tags.empty();
        Iterator<Map.Entry<String, Object>> iter = maps.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> en = iter.next();
            // Null map values become empty tag values.
            tags = Tags.concat(tags, new String[] {en.getKey(),
                    en.getValue() == null ? "" : en.getValue().toString()});
        }
        String valueKey = buildMeterValueKey(name, maps);
        meterRegistry.gauge(name, tags, jobMeter.updateAndGetMeter(valueKey, value));
        return true;
    }

    /**
     * Builds the holder key from the name and the tag map. In the default branch, a name of cpu
     * with map {b=2, a=1} gives cpua=1,b=2, because entries are sorted by key.
     */
    private String buildMeterValueKey(String name, Map<String, Object> maps) {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        // In the alarm branch only DbIpAndPort, alarm_id and alarm_type change the key, followed
        // by the literal text alarm_server, so alarm meters differing only in other tags share one
        // holder.
        if(Constants.METRICS_ALARM_LOG_STATUS_METER_NAME.equals(name)) {
            sb.append("-").append(maps.get(DB_IP_PORT_KEY));
            sb.append("-").append(maps.get("alarm_id")).append(maps.get("alarm_type")).append("alarm_server"); // 保证唯一
        } else if(Constants.METRICS_GS_CHECK_METER_NAME.equals(name)) {
            sb.append("-").append(maps.get(DB_IP_PORT_KEY));
            sb.append(maps.get("sceneName")).append(maps.get("itemName")).append(maps.get("result"));
        } else {
            sb.append(MapUtil.sortJoin(maps, ",", "=", false));
        }
        return sb.toString();
    }

    /**
     * 添加指标： 没有状态的指标，值放在状态key中
     */
    public boolean gaugeItem(String name, Map<String, Object> maps, double value) {
        appendCommonTags(maps);
        Tags tags = Tags.empty();
        Iterator<Map.Entry<String, Object>> iter = maps.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> en = iter.next();
            tags = Tags.concat(tags, new String[] {en.getKey(),
                    en.getValue() == null ? "" : en.getValue().toString()});
        }
        // This key is the name plus the tag values in sorted key order, with no separators. For
        // example, disk with {mount=/data, DbIpAndPort=x} gives diskx/data.
        String valueKey = name+getValuesString(maps);
        meterRegistry.gauge(name, tags, jobMeter.updateAndGetMeter(valueKey, value));
        return true;
    }

    private String getValuesString(Map<String, Object> maps) {
        Object[] keyArr = maps.keySet().stream().sorted().toArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyArr.length; i++) {
            sb.append(maps.get(keyArr[i]));
        }
        return sb.toString();
    }


    /**
     * Every registered meter with this name has its holder, found through the key rebuilt from its
     * tags, set to defaultValue. The method returns false only for an empty name.
     */
    public boolean resetMeterValue(String name, int defaultValue) {
        log.info("start to reset meter {} to value {}", name, defaultValue);
        if(StringUtils.isEmpty(name)) {
            return false;
        }
        meterRegistry.getMeters().forEach(item -> {
            if(name.equals(item.getId().getName())) {// todo 如果已标签中的值为条件，就不好处理了
                meterRegistry.gauge(name, item.getId().getTags(), jobMeter.updateAndGetMeter(getValuesString((item.getId())), defaultValue));
                log.info("Successfully reset meter {}", item.getId());
            }
        });
        return true;
    }

    /**
     * Removes every meter with this name, whatever its tags, and returns false only for an empty
     * name.
     */
    public boolean removeMeterByName(String name) {
        if(StringUtils.isEmpty(name)) {
            return false;
        }
        meterRegistry.getMeters().forEach(item -> {
            Meter.Id meterId = item.getId();
            if(name.equals(meterId.getName())) {// todo 如果已标签中的值为条件，就不好处理了
                meterRegistry.remove(item);
                log.info("Successfully remove meter {} by name {}", meterId, name);
            }
        });
        return true;
    }

    /**
     * A meter is removed only if both tag pairs match exactly. Tagless meters are skipped, and a
     * null key or value in either pair matches nothing. The method always returns true.
     */
    public boolean removeMeterByNameAndUniKey(String name, String tagkey1, String tagvalue1, String tagkey2, String tagvalue2) {
        meterRegistry.getMeters().forEach(item -> {
            Meter.Id meterId = item.getId();
            if(name.equals(meterId.getName())) {
               List<Tag> tags = meterId.getTags();
               if(!CollectionUtils.isEmpty(tags)) {
                   Map<String, String> tagMap = new HashMap<>();
                   for(int i=0; i<tags.size(); i++) {
                        tagMap.put(tags.get(i).getKey(), tags.get(i).getValue());
                   }
                   if(isMatch(tagMap, tagkey1, tagvalue1) && isMatch(tagMap, tagkey2, tagvalue2)) {
                       meterRegistry.remove(meterId);
                       log.info("Successfully remove meter {}", item.getId());
                   }
               }

            }
        });
        return true;
    }

    private boolean isMatch(Map<String, String> map, String key, String value) {
        if(CollectionUtils.isEmpty(map) || key == null || value == null) {
            return false;
        }
        return value.equals(map.get(key));
    }

    /**
     * For a meter without tags the key is the bare name, the same key the untagged gauge method
     * uses.
     */
    private String getValuesString(Meter.Id meterId) {
        List<Tag> tags = meterId.getTags();
        if(CollectionUtils.isEmpty(tags)) {
            return meterId.getName();
        }
        Map<String, Object> tagMap = new HashMap<>();
        for(int i=0; i<tags.size(); i++) {
            tagMap.put(tags.get(i).getKey(), tags.get(i).getValue());
        }
        return buildMeterValueKey(meterId.getName(), tagMap);
    }

    /**
     * A null or empty map is left unchanged, so a tagless call stays tagless, and a DbIpAndPort
     * value the caller supplied is kept.
     */
    private void appendCommonTags(Map<String, Object> maps) {
        if(CollectionUtils.isEmpty(maps)) {
            return;
        }
        if(!maps.containsKey(DB_IP_PORT_KEY)) {
            maps.put(DB_IP_PORT_KEY, agentConfig.getCurrentDbClusterInfo());
        }
    }
}
