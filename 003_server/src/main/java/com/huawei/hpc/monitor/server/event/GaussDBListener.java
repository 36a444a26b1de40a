/*
 * Receives GaussDB collection events asynchronously and turns each payload into cached state
 * through BothCacheUtil, then may ask WarnMailService to send a warning mail. gaussDBAlarm picks
 * one handler from the event's data type, or for exceptions from its scene name. Each handler
 * builds a cache key from a prefix, the target IP and usually the scene name. It holds a Redisson
 * lock named after that key while it writes and mails, and releases the lock in finally.
 * parseResult separately turns raw om status output lines into an OmStatusDTO, sorting each line
 * by its keywords.
 */
package com.huawei.hpc.monitor.server.event;

import cn.hutool.json.JSONUtil;

import com.huawei.hpc.common.om.AzStatus;
import com.huawei.hpc.common.om.ClusterStatus;
import com.huawei.hpc.common.om.FloatIp;
import com.huawei.hpc.common.om.HostStatus;
import com.huawei.hpc.common.om.InstanceStatus;
import com.huawei.hpc.common.om.ManageIp;
import com.huawei.hpc.common.om.OmStatusDTO;
import com.huawei.hpc.common.om.QueryActionInfo;
import com.huawei.hpc.common.util.JsonUtil;
import com.huawei.hpc.monitor.server.config.MonitorConstants;
import com.huawei.hpc.monitor.server.msg.WarnMailService;
import com.huawei.hpc.monitor.server.util.BothCacheUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * GaussDB 监听器
 */
@Component
public class GaussDBListener {
    private static final Logger log = LoggerFactory.getLogger(GaussDBListener.class);
    /**
     * Passed to doLock as the lease in seconds, so Redisson releases a lock 30 seconds after it is
     * taken even if the handler is still running.
     */
    private static final int DEFAULT_LOCK_AWAIT_TIME = 30;
    private static final int DEFAULT_SELECT_COUNT_DATALIST_SIZE = 4;

    /**
     * Receives every cache write and delete made in this listener.
     */
    @Autowired
    private BothCacheUtil bothCacheUtil;

    @Autowired
    private WarnMailService warnMailService;

    /**
     * Supplies the distributed locks taken in doLock, so handlers for the same key run one at a
     * time across threads and server instances.
     */
    @Autowired
    private RedissonClient redissonClient;

    /**
     * Runs on a Spring async executor for each published GaussDBEvent, so several handlers can run
     * at once and only the per-key locks order them. The data type is tested first. An event falls
     * through to the scene-name test for Exception only when its type is none of omStatus,
     * gsCheck, selectCount or selectData. Events matching nothing are ignored. A payload that is
     * not a List fails with ClassCastException at the cast.
     */
    @EventListener
    @Async
    public void gaussDBAlarm(GaussDBEvent gaussDBEvent) throws IOException {
        String targetIp = gaussDBEvent.getTargetIp();

        if ("omStatus".equals(gaussDBEvent.getDataType())) {
            // 将采集到的om status 结果缓存
            OmStatusDTO omStatusDTO = JSONUtil.toBean(JSONUtil.toJsonStr(gaussDBEvent.getData()), OmStatusDTO.class);
            // The DTO was built by writing the untyped event data to JSON and reading it back as
            // OmStatusDTO.
            log.info("omStatus:{}", omStatusDTO);

            handleOmStatusData(targetIp, omStatusDTO);
        } else if ("gsCheck".equals(gaussDBEvent.getDataType())) {
            // 将采集到的gs check结果缓存
            handleGsCheckData(targetIp, gaussDBEvent.getSceneName(), (List<String>) gaussDBEvent.getData());
        } else if ("selectCount".equals(gaussDBEvent.getDataType())
                || "selectData".equals(gaussDBEvent.getDataType())) {
            // 将采集到的sql select结果缓存
            handleSqlSelectResultData(targetIp, gaussDBEvent.getSceneName(), (List<String>) gaussDBEvent.getData());
        } else if ("Exception".equals(gaussDBEvent.getSceneName())) {
            // 将采集到的异常结果缓存
            handleExceptionData(targetIp, gaussDBEvent.getSceneName(), gaussDBEvent.getDataType(), (List<String>) gaussDBEvent.getData());
        }
    }

    /**
     * Expects the first line to be a count and any later lines to be result rows. A count of 0
     * stores the remaining rows under the scene. Any other count deletes that entry and the
     * last-notice key for this host and scene. Example: ["0","a","b"] caches ["a","b"], while
     * ["3","x"] clears both. A first line that is not an integer throws NumberFormatException
     * before any lock is taken. A null or empty list does nothing.
     */
    private void handleSqlSelectResultData(String targetIp, String sceneName, List<String> data) {
        if (!CollectionUtils.isEmpty(data)) {
            // 获取 count
            Integer meterValue = Integer.parseInt(data.get(0));
            // The prefix, IP and scene are concatenated with no separator, and the scene is also
            // used as the hash field.
            String redisKey = MonitorConstants.REDIS_MAP_KEY_GAUSSDB_SELECTCOUNT + targetIp + sceneName;
            RLock rlock = doLock(redisKey, DEFAULT_LOCK_AWAIT_TIME);
            try {
                // count 为0时缓存其余结果行, 否则清除缓存
                if (meterValue == 0) {
                    // This removes the count line from the event's own list, so the cached value
                    // holds only rows.
                    data.remove(0);
                    bothCacheUtil.hset(redisKey, sceneName, data);
                } else {
                    bothCacheUtil.hdel(redisKey, sceneName);
                    bothCacheUtil.del(MonitorConstants.REDIS_SET_KEY_LAST_NOTICE_ITEM + targetIp + sceneName);
                }

                // 1. see if use server default alarm rule
                if (warnMailService.isUseServerDefaultRule(targetIp)) {
                    //2. 判断要发送的邮件类型
                    warnMailService.sendSqlSelectResultMonitorWarnMail(targetIp, sceneName);
                }
            } finally {
                // Unlocking in finally keeps a failing cache or mail call from leaving the key
                // locked until the lease runs out.
                rlock.unlock();
            }
        }
    }

    /**
     * Rewrites this host's abnormal-status hash on every call. Each of the AZ, host and instance
     * lists is replaced with only its non-ONLINE entries, so an all-online list stores an empty
     * list and clears earlier problems. The original lines go under a separate key, with the IP as
     * the field. A null DTO skips everything, including mail. The three list getters must not
     * return null, or forEach throws.
     */
    private void handleOmStatusData(String targetIp, OmStatusDTO omStatusDTO) throws IOException {
        if (omStatusDTO != null) {// 如果为空，则不用记录在缓存中
            // 缓存 om status 解析的结果数据
            String redisKey = MonitorConstants.REDIS_MAP_KEY_GAUSSDB_ABNORMAL + targetIp;
            RLock rlock = doLock(redisKey, DEFAULT_LOCK_AWAIT_TIME);
            try {
                // Any state other than the exact string Normal, including a null state, is cached
                // as abnormal. A missing ClusterStatus writes null.
                if (omStatusDTO.getClusterStatus() != null
                        && !"Normal".equals(omStatusDTO.getClusterStatus().getClusterState())) {
                    bothCacheUtil.hset(redisKey, MonitorConstants.CLUSTERSTATUS, omStatusDTO.getClusterStatus());
                } else {
                    bothCacheUtil.hset(redisKey, MonitorConstants.CLUSTERSTATUS, null);// 状态正常时清空之前的异常结果
                }
                // 以下只缓存非 ONLINE 的状态
                // az
                List<AzStatus> azStatusList = new ArrayList<>();
                // An entry whose status is null also fails the ONLINE test, so it is cached as
                // abnormal. The same holds for the host and instance lists.
                omStatusDTO.getAzStatusList().forEach(item -> {
                    if (!MonitorConstants.ONLINE.equals(item.getStatus())) {
                        azStatusList.add(item);
                    }
                });
                bothCacheUtil.hset(redisKey, MonitorConstants.AZSTATUSLIST, azStatusList);
                // host
                List<HostStatus> hostStatusList = new ArrayList<>();
                omStatusDTO.getHostStatusList().forEach(item -> {
                    if (!MonitorConstants.ONLINE.equals(item.getStatus())) {
                        hostStatusList.add(item);
                    }
                });
                bothCacheUtil.hset(redisKey, MonitorConstants.HOSTSTATUSLIST, hostStatusList);
                // instance
                List<InstanceStatus> instanceStatusList = new ArrayList<>();
                omStatusDTO.getInstanceStatusList().forEach(item -> {
                    if (!MonitorConstants.ONLINE.equals(item.getSTATUS())) {
                        instanceStatusList.add(item);
                    }
                });
                bothCacheUtil.hset(redisKey, MonitorConstants.INSTANCESTATUSLIST, instanceStatusList);

                // 缓存 om status中原始结果
                bothCacheUtil.hset(MonitorConstants.REDIS_MAP_KEY_GAUSSDB_OM_STATUS_ORIGINAL_LINES + targetIp, targetIp, omStatusDTO.getOriginalLines());

                // 1. see if use server default alarm rule
                if (warnMailService.isUseServerDefaultRule(targetIp)) {
                    //2. 判断要发送的邮件类型
                    warnMailService.sendGaussDbStatusWarnMail(targetIp);
                }
            } finally {
                rlock.unlock();
            }
        }
    }

    /**
     * Each line must be a JSON object with item and result keys. An NG result stores the raw line
     * under its item name, and any other result deletes that item. Example: lines for A with NG
     * and B with OK leave field A holding A's line and remove field B. Items absent from this
     * batch keep whatever was cached before.
     */
    private void handleGsCheckData(String targetIp, String sceneName, List<String> resultLines) {
        if (!CollectionUtils.isEmpty(resultLines)) {
            // 缓存 gs check 结果
            String redisKey = MonitorConstants.REDIS_MAP_KEY_GAUSSDB_NG + targetIp + sceneName;
            RLock rlock = doLock(redisKey, DEFAULT_LOCK_AWAIT_TIME);
            try {
                // NG 项写入缓存, 其它项从缓存移除
                resultLines.forEach(item -> {
                    Map<String, Object> dtoMap = JsonUtil.toObject(item, Map.class);
                    String itemName = (String) dtoMap.get("item");
                    log.info("============Result: {}, Line: {}", dtoMap.get("result"), item);
                    if ("NG".equals(dtoMap.get("result"))) {
                        bothCacheUtil.hset(redisKey, itemName, item);
                    } else {
                        bothCacheUtil.hdel(redisKey, itemName);
                    }
                    // CheckConnCount 项: 按 data 中的 dbinstance 缓存整行结果
                    // Conn usage entries are written for every CheckConnCount line whatever its
                    // result and are never removed here. Each key of data maps to the whole line.
                    if ("CheckConnCount".equals(itemName)) {
                        // Only CheckConnCount carries data as a map; other items may carry a string.
                        Map<String, Object> dataMap = (Map<String, Object>) dtoMap.get("data");
                        // A missing or empty data map writes no conn-usage entries.
                        if (!CollectionUtils.isEmpty(dataMap)) {
                            dataMap.forEach((dbinstance, v) -> {
                                bothCacheUtil.hset(MonitorConstants.REDIS_MAP_KEY_GAUSSDB_CONNUSAGE + targetIp, dbinstance, item);
                            });
                        }
                    }
                });


                // 1. see if use server default alarm rule
                if (warnMailService.isUseServerDefaultRule(targetIp)) {
                    //2. 判断要发送的邮件类型
                    warnMailService.sendGsCheckMonitorWarnMail(targetIp, sceneName);
                    // conn check
                    if ("instStatus".equals(sceneName)) {
                        // Only the instStatus scene also checks the conn-count warning, which uses
                        // the fixed scene name ConnUsage.
                        warnMailService.sendGsCheckConnCountWarnMail(targetIp, "ConnUsage");
                    }

                }
            } finally {
                rlock.unlock();
            }
        }
    }

    /**
     * When called from gaussDBAlarm, sceneName is always Exception and itemName is the event's
     * data type, so each data type gets its own field holding the whole list. Unlike the other
     * handlers, this one sends mail without checking isUseServerDefaultRule. A null or empty list
     * caches and sends nothing.
     */
    private void handleExceptionData(String targetIp, String sceneName, String itemName, List<String> resultLines) {
        if (!CollectionUtils.isEmpty(resultLines)) {
            // 缓存异常结果
            String redisKey = MonitorConstants.REDIS_MAP_KEY_GAUSSDB_COMM_EXCEPTION + targetIp + sceneName;
            RLock rlock = doLock(redisKey, DEFAULT_LOCK_AWAIT_TIME);
            try {
                bothCacheUtil.hset(redisKey, itemName, resultLines);
                warnMailService.sendExceptionWarnMail(targetIp, sceneName);
            } finally {
                rlock.unlock();
            }
        }
    }

    /**
     * 解析om status查询结果
     */
    protected OmStatusDTO parseResult(List<String> cmdResult) {
        // The first line becomes the message. The rest is parsed only when the message starts with
        // CMD_RESULT_OK; otherwise the DTO holds just the message and no ClusterStatus. An empty
        // list throws IndexOutOfBoundsException.
        OmStatusDTO statusDto = new OmStatusDTO();
        statusDto.setMessage(cmdResult.get(0));
        if (statusDto.getMessage().startsWith(MonitorConstants.CMD_RESULT_OK)) {
            ClusterStatus clusterStatus = new ClusterStatus();
            statusDto.setClusterStatus(clusterStatus);
            // The loop starts at 0, so the message line is classified too. Lines starting with --
            // are separators and are skipped.
            for (int i = 0; i < cmdResult.size(); i++) {
                if (!cmdResult.get(i).startsWith("--")) {
                    String lineStr = cmdResult.get(i);
                    // Whitespace around each colon is removed so a key and value form one token,
                    // then the line is split on whitespace. Example: "AZ: AZ1   Priority: 1" gives
                    // the tokens AZ:AZ1 and Priority:1.
                    String[] kvArr = lineStr.replaceAll("[^\\S]*:[^\\S]*", ":").split("\\s+");
                    Map<String, String> kvMap = new HashMap<>();
                    for (int ix = 0; ix < kvArr.length; ix++) {
                        // Spring's split cuts at the first colon only and returns null when there
                        // is none. Tokens without a colon are dropped, and a:b:c gives key a with
                        // value b:c.
                        String[] kvPair = StringUtils.split(kvArr[ix], ":");
                        if (kvPair != null && kvPair.length == 2) {
                            kvMap.put(kvPair[0], kvPair[1]);
                        }
                    }
                    // 1. AZ information
                    if (lineStr.contains("Priority")) {
                        AzStatus azStatus = new AzStatus();
                        azStatus.setAz(kvMap.get("AZ"));
                        azStatus.setPriority(kvMap.get("Priority"));
                        azStatus.setStatus(kvMap.get("STATUS"));
                        azStatus.setRegion(kvMap.get("REGION"));
                        statusDto.addAzStatus(azStatus);
                    }
                    // 2. Instance information
                    else if (lineStr.contains("INSTANCE")) {
                        InstanceStatus instanceStatus = new InstanceStatus();
                        instanceStatus.setInstanceName(kvMap.get("INSTANCE"));
                        instanceStatus.setRole(kvMap.get("ROLE"));
                        instanceStatus.setSTATUS(kvMap.get("STATUS"));
                        instanceStatus.setHost(kvMap.get("HOST"));
                        // A missing or empty ID or PORT becomes null. Non-numeric text throws
                        // NumberFormatException.
                        instanceStatus.setInstanceId(StringUtils.isEmpty(kvMap.get("ID")) ? null : Integer.valueOf(kvMap.get("ID")));
                        instanceStatus.setPort(StringUtils.isEmpty(kvMap.get("PORT")) ? null : Integer.valueOf(kvMap.get("PORT")));
                        instanceStatus.setDataDir(kvMap.get("DataDir"));
                        // 根据实例名获取instance type
                        instanceStatus.setInstanceType(getInstanceType(instanceStatus.getInstanceName()));
                        statusDto.addInstanceStatus(instanceStatus);
                    }
                    // 3. Node Host information
                    else if (kvMap.containsKey("IP") && lineStr.contains("STATUS")) {
                        HostStatus hostStatus = new HostStatus();
                        hostStatus.setAz(kvMap.get("AZ"));
                        hostStatus.setHost(kvMap.get("HOST"));
                        hostStatus.setStatus(kvMap.get("STATUS"));
                        hostStatus.setIp(kvMap.get("IP"));

                        statusDto.addHostStatus(hostStatus);
                    }
                    // 4. float ip information
                    else if (lineStr.contains("FloatIP")) {
                        FloatIp floatIp = new FloatIp();
                        floatIp.setFloatIp(kvMap.get("FloatIP"));
                        floatIp.setManageFloatIp(kvMap.get("ManageFloatIP"));
                        floatIp.setHost(kvMap.get("HOST"));
                        // 浮动ip所在节点是dbxxx的形式
                        kvMap.forEach((k, v) -> {
                            if (k.startsWith("DB")) {
                                floatIp.setNodeLabel(k);
                                floatIp.setNodeValue(v);
                            }
                        });

                        // Only one FloatIp is kept, so a later FloatIP line replaces it. The same
                        // goes for QueryActionInfo below.
                        statusDto.setFloatIp(floatIp);
                    }
                    // 5. last query time and hostname information
                    else if (lineStr.contains("TIME")) {
                        QueryActionInfo queryActionInfo = new QueryActionInfo();
                        // Finds the first year-month-day date with a 19xx or 20xx year, followed
                        // by a space and an hour:minute:second time with optional fractional
                        // seconds. If none is found, the time stays unset.
                        Pattern pattern = Pattern.compile("(((19|20)[0-9]{2})-(0?[1-9]|1[012])-(0?[1-9]|[12][0-9]|3[01]) ([01]?[0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9][\\.]?[\\d]*)", Pattern.DOTALL);
                        Matcher matcher = pattern.matcher(lineStr);
                        if (matcher.find()) {
                            String timeStr = matcher.group();
                            queryActionInfo.setTime(timeStr);
                        }
                        queryActionInfo.setHostName(kvMap.get("HOSTNAME"));
                        statusDto.setQueryActionInfo(queryActionInfo);
                    }
                    // 6. Manage Ip information
                    else if (lineStr.contains("IP")) {
                        ManageIp manageIp = new ManageIp();
                        manageIp.setHost(kvMap.get("HOST"));
                        manageIp.setIp(kvMap.get("IP"));
                        statusDto.addManageIp(manageIp);
                    }
                    // 7. cluster status information
                    else {
                        // ClusterStatus is never null here, because it is created before the loop
                        // in the only case where the loop runs.
                        setClusterStatusInfo(kvMap, statusDto);
                    }
                }
            }
        }
        return statusDto;
    }

    /**
     * Maps name prefixes to types: CM to cluster_manager, ETCD to etcd and DB to db_in_group. A
     * null or empty name gives default, and any other name gives null.
     */
    private String getInstanceType(String instanceName) {
        String type = null;
        if (StringUtils.isEmpty(instanceName)) {
            return "default";
        }
        if (instanceName.startsWith("CM")) {
            type = "cluster_manager";
        } else if (instanceName.startsWith("ETCD")) {
            type = "etcd";
        } else if (instanceName.startsWith("DB")) {
            type = "db_in_group";
        }
        return type;
    }

    /**
     * Only keys present on this line are set, so the three values may come from different lines,
     * and later lines overwrite earlier ones. balanced is true only for the text true, in any
     * case.
     */
    private void setClusterStatusInfo(Map<String, String> kvMap, OmStatusDTO statusDto) {
        String azState = kvMap.get("az_state");
        String clusterState = kvMap.get("cluster_state");
        String balanced = kvMap.get("balanced");
        if (azState != null) {
            statusDto.getClusterStatus().setAzState(azState);
        }
        if (clusterState != null) {
            statusDto.getClusterStatus().setClusterState(clusterState);
        }
        if (balanced != null) {
            statusDto.getClusterStatus().setBalanced(Boolean.valueOf(balanced));
        }
    }

    /**
     * Blocks with no timeout until the lock named key plus ":LOCK" is free, then holds it for
     * leaseTime seconds before Redisson releases it automatically.
     */
    private RLock doLock(String lockNamePrefix, long leaseTime) {
        RLock rlock = redissonClient.getLock(lockNamePrefix + ":LOCK");
        rlock.lock(leaseTime, TimeUnit.SECONDS);
        return rlock;
    }
}
