/*
 * Binds agent settings under the "base" prefix into a Spring configuration bean with Lombok
 * accessors, and turns the text of an OM status query into derived host fields. refreshHostInfo
 * reads each output line as key:value tokens and collects per-host roles, instance strings,
 * host-to-IP pairs and the float IP. It merges the roles into dbRoleMap, then sets currentFloatIp,
 * currentDbClusterInfo and currentDbHostPortInfo from them. dbRoleMap is only added to, so keys
 * from earlier calls persist.
 */
package com.huawei.hpc.monitor.agent.config;

import cn.hutool.core.lang.Validator;

import com.huawei.hpc.common.config.CommonConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Agent配置信息
 */
@Configuration
@ConfigurationProperties(prefix = "base")
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
public class AgentConfig extends CommonConfig {
    private String serverUrl = "";
    
    private String currentHostName;
    
    private String currentHostAddress;
    
    private String currentFloatIp;
    
    private String currentDbClusterInfo;
    
    private String currentDbHostPortInfo;
    
    private List<String> dbAccessUsers;
    
    private List<String> switchOffTasks;
    
    private List<String> excludeGsCheckItems;
    
    /**
     * Maps host names to roles, and also holds the float IP, current instance and port under the
     * keys from Constants; the concurrent map rejects null keys and values.
     */
    private Map<String, String> dbRoleMap = new ConcurrentHashMap<>();
    
    private String mockExceptionOmStatus;
    
    private String mockExceptionDvHaSyncInfoCount;
    
    private String mockExceptionLogicRepProgressCount;
    
    /**
     * 用于刷新dbRoleMap、浮动IP、数据库集群信息和主机端口信息
     *
     * @param omStatusResult om状态查询结果
     */
    public void refreshHostInfo(List<String> omStatusResult) {
        // Output whose first line does not start with the 0:OK marker is ignored, leaving every
        // field unchanged.
        if (CollectionUtils.isEmpty(omStatusResult) || !omStatusResult.get(0).startsWith(Constants.CMD_RESULT_OK)) {
            return;
        }
        
        Map<String, String> hostInfo = new HashMap<>();
        Map<String, String> ipMap = new HashMap<>();
        List<String> dbInstanceList = new ArrayList<>();
        List<String> dbHostInfo = new ArrayList<>();
        for (int i = 0; i < omStatusResult.size(); i++) {
            String lineStr = omStatusResult.get(i);
            if (omStatusResult.get(i).startsWith("--")) {
                continue;
            }
            
            // Whitespace around each colon is removed before splitting on whitespace, so "HOST :
            // n1   PORT : 5432" becomes the tokens HOST:n1 and PORT:5432.
            String[] kvArr = lineStr.replaceAll("[^\\S]*:[^\\S]*", ":").split("\\s+");
            Map<String, String> kvMap = new HashMap<>();
            for (int j = 0; j < kvArr.length; j++) {
                // Spring's split cuts only at the first colon and returns null when there is none,
                // so tokens without a colon are dropped and "a:b:c" keeps "b:c" as its value.
                String[] kvPair = StringUtils.split(kvArr[j], ":");
                if (kvPair != null && kvPair.length == 2) {
                    kvMap.put(kvPair[0], kvPair[1]);
                }
            }
            // Instance rows give host to role, an "INSTANCE:i,HOST:h:p" string and an "h_p" entry;
            // with INSTANCE 1, HOST n1 and PORT 5432 these are "INSTANCE:1,HOST:n1:5432" and
            // "n1_5432".
            if (lineStr.contains("INSTANCE") && lineStr.contains("HOST") && lineStr.contains("DB")) {
                hostInfo.put(kvMap.get("HOST"), kvMap.get("ROLE"));
                
                StringBuilder sb = new StringBuilder();
                sb.append("INSTANCE:").append(kvMap.get("INSTANCE")).append(",");
                sb.append("HOST:").append(kvMap.get("HOST")).append(":").append(kvMap.get("PORT"));
                dbInstanceList.add(sb.toString());
                
                dbHostInfo.add(kvMap.get("HOST") + "_" + kvMap.get("PORT"));
                
                if (getCurrentHostName() != null && getCurrentHostName().equals(kvMap.get("HOST"))) {
                    hostInfo.put(Constants.CURR_INSTANCE_STR_KEY, sb.toString());
                }
                // Set for every instance row, so the port of the last such row wins.
                hostInfo.put(Constants.CURR_DB_PORT_STR_KEY, kvMap.get("PORT"));
            } else if (lineStr.contains(Constants.FLOAT_IP_STR_KEY)) {
                hostInfo.put(Constants.FLOAT_IP_STR_KEY, kvMap.get(Constants.FLOAT_IP_STR_KEY));
            } else if (lineStr.contains("STATUS") && lineStr.contains("HOST") && lineStr.contains("IP")) {
                // These host-to-IP pairs later replace host names inside the instance strings.
                ipMap.put(kvMap.get("HOST"), kvMap.get("IP"));
            }
        }
        // A key or value that the output lacks is left out: the map takes no nulls.
        hostInfo.entrySet().removeIf(entry -> entry.getKey() == null || entry.getValue() == null);
        dbRoleMap.putAll(hostInfo);
        
        String floatIP = dbRoleMap.get(Constants.FLOAT_IP_STR_KEY);
        
        // When no float IP has been recorded, the current host name takes its place.
        setCurrentFloatIp(StringUtils.isEmpty(floatIP) ? getCurrentHostName() : floatIP);
        
        List<String> newDbGroupInfo = new ArrayList<>();
        Set<String> hostSet = ipMap.keySet();
        for (final String lineStr : dbInstanceList) {
            String newLineStr = lineStr;
            for (final String key : hostSet) {
                // The trailing colon in the pattern keeps host n1 from matching inside
                // "HOST:n10:".
                newLineStr = newLineStr.replace("HOST:" + key + ":", "HOST:" + ipMap.get(key) + ":");
            }
            newDbGroupInfo.add(newLineStr);
        }
        // Sorting makes the joined string independent of the order in which the rows were printed.
        Collections.sort(newDbGroupInfo);
        
        // The float IP is appended after a final ";" only when it is a valid IPv4 address, giving
        // "INSTANCE:1,...;INSTANCE:2,...;<float IP>".
        if (Validator.isIpv4(floatIP)) {
            setCurrentDbClusterInfo(StringUtils.collectionToDelimitedString(newDbGroupInfo, ";").concat(";").concat(floatIP));
        } else {
            setCurrentDbClusterInfo(StringUtils.collectionToDelimitedString(newDbGroupInfo, ";"));
        }
        
        // Entries are sorted and joined with "_", so n2_5432 and n1_5432 give "n1_5432_n2_5432".
        Collections.sort(dbHostInfo);
        setCurrentDbHostPortInfo(StringUtils.collectionToDelimitedString(dbHostInfo, "_"));
    }
}
