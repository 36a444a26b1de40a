/*
 * Binds the "extalert.extGroups" list and turns it into a lookup from single host names to their
 * alert group. The setter splits each group's comma-separated clusterHostInfo into separate keys
 * in extAlertMap, and getExtAlertInfo then searches that map. A lookup first tries an exact key,
 * then any key contained in the host string, then the "default" entry.
 */
package com.huawei.hpc.monitor.server.config;

import cn.hutool.core.collection.CollStreamUtil;

import com.huawei.hpc.common.monitor.entity.ExtAlertInfoDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 外部告警配置类
 */
@Component
@ConfigurationProperties(prefix = "extalert")
public class ExtAlertConfig {

    private List<ExtAlertInfoDTO> extGroups;

    /**
     * Holds the single-host index that the setter builds; it is the only state read by
     * getExtAlertInfo.
     */
    private Map<String, ExtAlertInfoDTO> extAlertMap = new ConcurrentHashMap<>();

    public ExtAlertInfoDTO getExtAlertInfo(String hostInfo) {
        if (hostInfo == null) {
            return null;
        }
        ExtAlertInfoDTO extAlertInfo = extAlertMap.get(hostInfo);
        if (extAlertInfo == null) {
            Set<String> keySet = extAlertMap.keySet();
            for (String keyStr : keySet) {
                // The keys are scanned in the map's own order, so the match is not fixed when
                // several keys fit: a host of "node10" contains both "node1" and "node10".
                if (hostInfo.contains(keyStr)) {
                    extAlertInfo = extAlertMap.get(keyStr);
                    break;
                }
            }
        }

        // With no "default" key configured, an unmatched host yields null.
        if (extAlertInfo == null) {
            extAlertInfo = extAlertMap.get("default");
        }
        return extAlertInfo;
    }

    public List<ExtAlertInfoDTO> getExtGroups() {
        return extGroups;
    }

    public void setExtGroups(List<ExtAlertInfoDTO> extGroups) {
        this.extGroups = extGroups;
        Map<String, ExtAlertInfoDTO> groupExtAlertInfoMap = CollStreamUtil.toIdentityMap(extGroups,
            ExtAlertInfoDTO::getClusterHostInfo);

        Map<String, ExtAlertInfoDTO> identityAlertMap = new HashMap<>();
        groupExtAlertInfoMap.forEach((k, v) -> {
            // Spring trims the tokens and drops empty ones, so "a, b,," becomes "a" and "b". A
            // later group that names the same host replaces the earlier one.
            String[] hostInfoArr = StringUtils.tokenizeToStringArray(k, ",");
            if (hostInfoArr != null) {
                for (int i = 0; i < hostInfoArr.length; i++) {
                    identityAlertMap.put(hostInfoArr[i], v);
                }
            }
        });

        // 有新映射时替换原有内容
        if (!CollectionUtils.isEmpty(identityAlertMap)) {
            // When the new mapping is empty, the previous entries are kept, so binding an empty or
            // null list does not clear lookups.
            extAlertMap.clear();
            extAlertMap.putAll(identityAlertMap);
        }
    }
}
