/*
 * Turns monitoring results cached per database target into HTML alert mails and decides when they
 * go out. Each send method reads a hash from the cache and drops items excluded by the per-target
 * alert config. It then compares the remaining items with the last recorded notice to hold back
 * repeats within a day, builds content joined with <br> and prefixed with the cluster, sends it
 * through MailUtil, and records what was sent only when the result equals the success string. The
 * analyze methods instead turn check results into text or AlertMailInfo records. sendOutAlertMail
 * pops queued AlertMailInfo records under a Redisson lock, groups them by cluster and then by
 * recipient, subject and separator, and sends one combined mail per address.
 */
package com.huawei.hpc.monitor.server.msg;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.json.JSONUtil;

import com.huawei.hpc.common.monitor.entity.ExtAlertInfoDTO;
import com.huawei.hpc.common.om.OmStatusDTO;
import com.huawei.hpc.common.util.FormatUtil;
import com.huawei.hpc.common.util.JsonUtil;
import com.huawei.hpc.monitor.server.config.ExtAlertConfig;
import com.huawei.hpc.monitor.server.config.MonitorConstants;
import com.huawei.hpc.monitor.server.entity.AlertMailInfo;
import com.huawei.hpc.monitor.server.entity.GsCheckInfo;
import com.huawei.hpc.monitor.server.entity.GsOmStatusInfo;
import com.huawei.hpc.monitor.server.util.BothCacheUtil;
import com.huawei.hpc.monitor.server.util.CompareObject;
import com.huawei.hpc.monitor.server.util.MailUtil;
import com.huawei.hpc.monitor.server.util.RedisUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class WarnMailService {

    /**
     * Shared logger for every mail path; it also records the comparison data behind each
     * suppression decision.
     */
    private static final Logger log = LoggerFactory.getLogger(WarnMailService.class);

    /**
     * 86400 seconds. It serves both as the repeat-suppression window in the two isNeedNotice
     * checks and as the time argument when storing the last notice set.
     */
    private static final long SECONDS_ONE_DAY = 60 * 60 * 24;

    /**
     * Total width of the banner lines built by getFixedLenStr, for example an item name padded
     * with dots up to a trailing NG or OK.
     */
    private static final int MAIL_SEGMENT_TAG_LENGTH = 46;

    private static final char DOT_CHAR = '.';

    private static final String BR_STR = "<br>";

    /**
     * Marker searched for, in lower case, inside select-result content to pull out the replication
     * delay number for the LogicRepProgress subject.
     */
    private static final String FUNC_NUMTODSINTERVAL = "numtodsinterval";

    private static final String DEFAULT_MAIL_SUBJECT = "【告警】数据库监控发现异常，请及时处理";

    private static final String DEFAULT_RESOLVED_MAIL_SUBJECT = "【通知】数据库监控异常恢复，请知悉";

    /**
     * Passed to doLock as the lease time in seconds, so the queue lock is released automatically
     * after 120 seconds even if unlock is never reached.
     */
    private static final int DEFAULT_LOCK_AWAIT_TIME = 120;

    /**
     * Two-level cache used for all hash, set and string reads and writes except the queue pop in
     * sendOutAlertMail.
     */
    @Autowired
    private BothCacheUtil bothCacheUtil;

    /**
     * Per-target alert settings looked up by target IP: recipients, exclusion list, on/off
     * switches and the connection usage threshold.
     */
    @Autowired
    private ExtAlertConfig alertMailConfig;

    @Autowired
    private RedissonClient redissonClient;

    @Autowired
    private RedisUtil redisUtil;

    /**
     * True only when a config entry exists for the target and its allWarnMail value is "no" in any
     * case or exactly "false"; a missing entry or missing value means mail is on.
     */
    public boolean isSwitchOffEmail(String targetIp) {
        ExtAlertInfoDTO extAlert = alertMailConfig.getExtAlertInfo(targetIp);
        return extAlert != null && extAlert.getAllWarnMail() != null
                && ("no".equalsIgnoreCase(extAlert.getAllWarnMail()) || "false".equals(extAlert.getAllWarnMail()));
    }

    /**
     * True only for "yes" in any case or exactly "true"; any other value, or no config for the
     * target, gives false.
     */
    public boolean isUseServerDefaultRule(String targetIp) {
        ExtAlertInfoDTO extAlert = alertMailConfig.getExtAlertInfo(targetIp);
        return extAlert != null && extAlert.getUseServerDefaultRule() != null
                && ("yes".equalsIgnoreCase(extAlert.getUseServerDefaultRule())
                        || "true".equals(extAlert.getUseServerDefaultRule()));
    }

    /**
     * Gives an empty string when the target has no config entry; otherwise it returns whatever the
     * config holds, which sendOutAlertMail later splits on semicolons.
     */
    private String getToMailAddress(String targetIp) {
        ExtAlertInfoDTO extAlert = alertMailConfig.getExtAlertInfo(targetIp);
        String toAddr = "";
        if (extAlert != null) {
            toAddr = extAlert.getToMailAddress();
        }
        return toAddr;
    }

    /**
     * The 80.0 default applies only when there is no config entry for the target; with an entry,
     * its own value is returned as is.
     */
    private Double getConnUsageVal(String targetIp) {
        ExtAlertInfoDTO extAlert = alertMailConfig.getExtAlertInfo(targetIp);
        Double val = 80.0;
        if (extAlert != null) {
            val = extAlert.getConnectionUsageVal();
        }
        return val;
    }

    /**
     * Exception mails use the contains variant of isNeedNotice: a repeat is held back when every
     * current item was already in the last notice, not only when the sets match exactly.
     */
    public void sendExceptionWarnMail(String targetIp, String sceneName) {
        String ngRedisKey = MonitorConstants.REDIS_MAP_KEY_GAUSSDB_COMM_EXCEPTION + targetIp + sceneName;
        Map<Object, Object> gaussDbNgInfo = bothCacheUtil.hmget(ngRedisKey);
        if (!CollectionUtils.isEmpty(gaussDbNgInfo)
                && isNeedNotice(targetIp, targetIp + sceneName, gaussDbNgInfo, true)) {
            List<String> noticeItems = new ArrayList<>();
            // Unlike the other send paths, every key is kept here; the exclusion list from
            // isEnableNotice is not applied to exception items.
            gaussDbNgInfo.forEach((item, value) -> {
                noticeItems.add((String) item);
            });

            // Reached when the hash was non-empty but no item survived filtering; nothing is sent
            // or recorded in that case.
            if (CollectionUtils.isEmpty(noticeItems)) {
                return;
            }
            log.info("start to send the Exception warning mail");
            String mailSubject = "【告警】执行监控任务发现异常，请及时处理";
            String noticeContent = getExceptionNoticeContent(noticeItems, gaussDbNgInfo);
            // This overload adds a subject line under the cluster header, so the mail body repeats
            // the alert text above the details.
            String mailContent = appendFloatIP(targetIp, "【告警】检查命令执行时出现异常，请及时处理", noticeContent);
            String result = MailUtil.sendMail(getToMailAddress(targetIp), mailSubject, mailContent);
            // Recording happens only when sendMail returns the success string. On failure the
            // source hash and last notice stay as they were, so the next run tries again.
            recordNoticeItems(ngRedisKey, targetIp + sceneName, noticeItems, result);
            log.info("send the Exception warning mail {}", result);
        } else {
            log.info("No need to send out the notice email due to no warning content or duplicated content.");
        }
    }

    @SuppressWarnings("unchecked")
    public void sendSqlSelectResultMonitorWarnMail(String targetIp, String sceneName) {
        // The select-count hash is keyed by target and scene, and each field value is read back
        // below as a List of result lines.
        String ngRedisKey = MonitorConstants.REDIS_MAP_KEY_GAUSSDB_SELECTCOUNT + targetIp + sceneName;
        Map<Object, Object> gaussDbNgInfo = bothCacheUtil.hmget(ngRedisKey);
        if (!CollectionUtils.isEmpty(gaussDbNgInfo) && isNeedNotice(targetIp, targetIp + sceneName, gaussDbNgInfo)) {
            List<String> noticeItems = new ArrayList<>();
            gaussDbNgInfo.forEach((item, value) -> {
                if (isEnableNotice(targetIp, (String) item)) {
                    noticeItems.add((String) item);
                }
            });
            if (CollectionUtils.isEmpty(noticeItems)) {
                return;
            }
            log.info("start to send the notice warning mail");

            // Only the first enabled item's line list becomes the content, so the mail body is one
            // result set even when several items are pending; the order comes from the map's
            // iteration.
            String noticeContent = getSelectCountNoticeContent((List<String>) gaussDbNgInfo.get(noticeItems.get(0)));
            String mailSubject = "【告警】主备之间的物理复制不同步，有丢失数据风险，请及时处理";
            // The LogicRepProgress subject embeds the number getDelaySecond finds after
            // numtodsinterval in the content; if none is found, the subject carries an empty
            // string there.
            if ("LogicRepProgress".equals(sceneName)) {
                mailSubject = "【告警】主备之间的逻辑复制延迟超过" + getDelaySecond(noticeContent) + "s，请及时处理";
            } else if ("ClusterRunMode".equals(sceneName)) {
                mailSubject = "【告警】数据库集群运行模式不是最大可用，请及时处理";
            } else if ("FailOver".equals(sceneName)) {
                mailSubject = "【告警】数据库出现异常导致FAILOVER，请及时处理";
            } else if ("LongSQL".equals(sceneName)) {
                mailSubject = "【告警】数据库存在Long SQL，请及时处理";
            } else if ("LongTransaction".equals(sceneName)) {
                mailSubject = "【告警】数据库出现长事务，请及时处理";
            } else if ("LockTableSQL".equals(sceneName)) {
                mailSubject = "【告警】数据库出现锁表SQL，请及时处理";
            }

            // appendFloatIP returns null or empty content unchanged, so an empty result list still
            // leaves the separator line as content.
            String mailContent = appendFloatIP(targetIp, noticeContent);
            String result = MailUtil.sendMail(getToMailAddress(targetIp), mailSubject, mailContent);
            recordNoticeItems(ngRedisKey, targetIp + sceneName, noticeItems, result);
            log.info("send the notice warning mail {}", result);
        } else {
            log.info("No need to send out the notice email due to no warning content or duplicated content.");
        }
    }

    public void sendGsCheckMonitorWarnMail(String targetIp, String sceneName) {
        // Gs check results for one target and scene; each field is a check item name whose value
        // is printed as its detail.
        String ngRedisKey = MonitorConstants.REDIS_MAP_KEY_GAUSSDB_NG + targetIp + sceneName;
        Map<Object, Object> gaussDbNgInfo = bothCacheUtil.hmget(ngRedisKey);
        if (!CollectionUtils.isEmpty(gaussDbNgInfo) && isNeedNotice(targetIp, targetIp + sceneName, gaussDbNgInfo)) {
            List<String> noticeItems = new ArrayList<>();
            gaussDbNgInfo.forEach((item, value) -> {
                if (isEnableNotice(targetIp, (String) item)) {
                    noticeItems.add((String) item);
                }
            });

            if (CollectionUtils.isEmpty(noticeItems)) {
                return;
            }
            log.info("start to send the notice warning mail");
            // The scene name goes straight into the subject, so each check group gets its own
            // subject line.
            String mailSubject = "【告警】" + sceneName + "检查组定期巡检发现异常，请及时处理";
            String noticeContent = getGsCheckNoticeContent(noticeItems, gaussDbNgInfo);
            String mailContent = appendFloatIP(targetIp, noticeContent);
            String result = MailUtil.sendMail(getToMailAddress(targetIp), mailSubject, mailContent);
            recordNoticeItems(ngRedisKey, targetIp + sceneName, noticeItems, result);
            log.info("send the notice warning mail {}", result);
        } else {
            log.info("No need to send out the notice email due to no warning content or duplicated content.");
        }
    }

    @SuppressWarnings("unchecked")
    public void sendGsCheckConnCountWarnMail(String targetIp, String connUsageStr) {
        // The connection usage hash is keyed by target only, while the dedup suffix adds
        // connUsageStr; callers with different suffixes are tracked separately for repeats.
        String redisKey = MonitorConstants.REDIS_MAP_KEY_GAUSSDB_CONNUSAGE + targetIp;
        Map<Object, Object> gaussDbConnUsageInfo = bothCacheUtil.hmget(redisKey);
        if (!CollectionUtils.isEmpty(gaussDbConnUsageInfo)
                && isNeedNotice(targetIp, targetIp + connUsageStr, gaussDbConnUsageInfo)) {
            List<String> noticeInstanceNames = new ArrayList<>();
            gaussDbConnUsageInfo.forEach((instName, value) -> {
                log.info("Connection usage info: key:{}, value:{}", instName, value);
                // Each field value is a JSON string whose data entry maps keys to either nested
                // maps or other values; only nested maps are read as connection counters.
                Map<String, Object> dtoMap = (Map<String, Object>) JsonUtil.toObject((String) value, Map.class);
                Map<String, Object> dataMap = (Map<String, Object>) dtoMap.get("data");
                if (!CollectionUtils.isEmpty(dataMap)) {
                    dataMap.forEach((key, val) -> {
                        if (val instanceof Map<?, ?>) {
                            // Both counters are parsed from their string forms, so a missing
                            // max_connections or connections count key, or a non-numeric value,
                            // throws out of this send.
                            double maxConn = Double.parseDouble(((Map<String, Object>) val).get("max_connections").toString());
                            double connCount = Double.parseDouble(((Map<String, Object>) val).get("connections count").toString());
                            double connUsage = FormatUtil.getPercentNumber(connCount, maxConn, 2);
                            // The threshold is looked up again for every data entry; an instance
                            // is listed once, no matter how many of its entries go over the
                            // threshold.
                            if (connUsage >= getConnUsageVal(targetIp)) {
                                if (!noticeInstanceNames.contains(instName)) {
                                    noticeInstanceNames.add((String) instName);
                                }
                            }
                        }
                    });
                }
            });

            // The hash can be non-empty with every instance below the threshold; then nothing is
            // sent and nothing is recorded.
            if (CollectionUtils.isEmpty(noticeInstanceNames)) {
                log.info("The Connection usage is normal, no instance's connection usage is greater than {}%",
                        getConnUsageVal(targetIp));
                return;
            }

            log.info("start to send the connection usage notice warning mail");
            // The subject shows the threshold value as it is formatted from Double, for example
            // 80.0.
            String mailSubject = "【告警】数据库连接数已超过" + getConnUsageVal(targetIp) + "%，请及时处理";
            String noticeContent = getConnUsageNoticeContent(noticeInstanceNames, gaussDbConnUsageInfo);
            String mailContent = appendFloatIP(targetIp, noticeContent);
            String result = MailUtil.sendMail(getToMailAddress(targetIp), mailSubject, mailContent);
            // The recorded items are the instance names over the threshold, not all fields of the
            // hash, so the next isNeedNotice comparison may differ from this set.
            recordNoticeItems(redisKey, targetIp + connUsageStr, noticeInstanceNames, result);
            log.info("send the notice warning mail {}", result);
        } else {
            log.info("No need to send out the notice email of connection usage due to no warning content or duplicated content.");
        }
    }

    @SuppressWarnings("unchecked")
    public void sendGsCheckRunModeWarnMail(String targetIp, String runModeStr) {
        // Running mode hash keyed by target; each field value is JSON whose data map holds a mode
        // string per key.
        String redisKey = MonitorConstants.REDIS_MAP_KEY_GAUSSDB_RUNMODE + targetIp;
        Map<Object, Object> gaussDbRunModeInfo = bothCacheUtil.hmget(redisKey);
        if (!CollectionUtils.isEmpty(gaussDbRunModeInfo)
                && isNeedNotice(targetIp, targetIp + runModeStr, gaussDbRunModeInfo)) {
            List<String> noticeInstanceNames = new ArrayList<>();
            gaussDbRunModeInfo.forEach((instName, value) -> {
                log.info("Connection usage info: key:{}, value:{}", instName, value);
                Map<String, Object> dtoMap = (Map<String, Object>) JsonUtil.toObject((String) value, Map.class);
                Map<String, Object> dataMap = (Map<String, Object>) dtoMap.get("data");
                if (!CollectionUtils.isEmpty(dataMap)) {
                    dataMap.forEach((key, val) -> {
                        // Each data value is cast to String, so a non-string value throws a
                        // ClassCastException. Any mode other than exactly MAXIMUM_AVAILABILITY,
                        // null included, marks the instance.
                        String runningMode = (String) val;
                        if (!"MAXIMUM_AVAILABILITY".equals(runningMode)) {
                            if (!noticeInstanceNames.contains(instName)) {
                                noticeInstanceNames.add((String) instName);
                            }
                        }
                    });
                }
            });

            // An empty list here means every listed instance reported MAXIMUM_AVAILABILITY, so no
            // mail is sent and nothing is recorded.
            if (CollectionUtils.isEmpty(noticeInstanceNames)) {
                log.info("The running mode is normal {MAXIMUM_AVAILABILITY}");
                return;
            }

            log.info("start to send the running mode notice warning mail");
            String mailSubject = "【告警】数据库集群运行模式不是最大可用，请及时处理";
            String noticeContent = getRunModeNoticeContent(noticeInstanceNames, gaussDbRunModeInfo);
            String mailContent = appendFloatIP(targetIp, noticeContent);
            String result = MailUtil.sendMail(getToMailAddress(targetIp), mailSubject, mailContent);
            recordNoticeItems(redisKey, targetIp + runModeStr, noticeInstanceNames, result);
            log.info("send the notice warning mail {}", result);
        } else {
            log.info("No need to send out the notice email due to no warning content or duplicated content.");
        }
    }

    public void sendGaussDbStatusWarnMail(String targetIp) throws IOException {
        // Abnormal status hash per target: each field is a status item type and each value is a
        // bracketed list text that getGaussDBStatusNoticeContent splits apart.
        String ngGaussDbStatusKey = MonitorConstants.REDIS_MAP_KEY_GAUSSDB_ABNORMAL + targetIp;
        Map<Object, Object> gaussDbStatusInfo = bothCacheUtil.hmget(ngGaussDbStatusKey);
        if (!CollectionUtils.isEmpty(gaussDbStatusInfo)
                && isNeedNoticeForGaussDbStatus(targetIp + "GaussDbStatus", gaussDbStatusInfo)) {
            List<String> noticeItems = new ArrayList<>();
            gaussDbStatusInfo.forEach((item, value) -> {
                if (isEnableNotice(targetIp, (String) item)) {
                    noticeItems.add((String) item);
                }
            });
            log.info("noticeItems:{}", noticeItems);
            if (CollectionUtils.isEmpty(noticeItems)) {
                return;
            }

            log.info("start to send the gauss db status notice warning mail");
            String mailSubject = "【告警】数据库状态出现异常，请尽快处理";
            String noticeContent = getGaussDBStatusNoticeContent(noticeItems, gaussDbStatusInfo);
            String mailContent = appendFloatIP(targetIp, noticeContent);
            log.info("mailContent:{}", mailContent);
            String result = MailUtil.sendMail(getToMailAddress(targetIp), mailSubject, mailContent);
            // The full status hash is stored as the last notice, excluded items included, so the
            // next comparison sees the same fields as the next read.
            recordDBStatusNoticeItems(targetIp + "GaussDbStatus", gaussDbStatusInfo, result);
            log.info("send the gauss db status notice warning mail {}", result);
        } else {
            log.info("No need to send out the gauss db status notice email due to no warning content or duplicated content.");
        }
    }

    /**
     * No dedup or cluster header: the caller's content is sent as is to the recipients configured
     * under the default key.
     */
    public void sendGaussDbAlarmMail(String content) throws IOException {
        log.info("start to send the gauss db alarm notice warning mail");
        String mailSubject = "【告警】数据库存在异常日志告警，请及时处理";
        String result = MailUtil.sendMail(getToMailAddress("default"), mailSubject, content);
        log.info("send the gauss db alarm notice warning mail {}", result);
    }

    /**
     * On success this replaces the last status snapshot with the current hash and stamps the send
     * time in epoch milliseconds; the source hash is left in place, unlike recordNoticeItems.
     */
    private void recordDBStatusNoticeItems(String sceneName, Map<Object, Object> noticeItems, String result) {
        if (MonitorConstants.SUCCESS_STR.equals(result)) {
            bothCacheUtil.del(MonitorConstants.REDIS_SET_KEY_LAST_NOTICE_DB_STATUS_ITEM + sceneName);
            bothCacheUtil.hmset(MonitorConstants.REDIS_SET_KEY_LAST_NOTICE_DB_STATUS_ITEM + sceneName, noticeItems);
            bothCacheUtil.set(MonitorConstants.REDIS_KEY_LAST_NOTICE_TIME + sceneName, new Date().getTime() + "");
        }
    }

    /**
     * Both the source hash and the previous last-notice set go to del, so a successful send clears
     * the pending items. The new set is stored with SECONDS_ONE_DAY as its time argument and the
     * send time in epoch milliseconds.
     */
    private void recordNoticeItems(String ngRedisKey, String suffixName, List<String> noticeItems, String result) {
        if (MonitorConstants.SUCCESS_STR.equals(result)) {
            bothCacheUtil.del(ngRedisKey, MonitorConstants.REDIS_SET_KEY_LAST_NOTICE_ITEM + suffixName);
            bothCacheUtil.sSetAndTime(MonitorConstants.REDIS_SET_KEY_LAST_NOTICE_ITEM + suffixName, SECONDS_ONE_DAY,
                    noticeItems.toArray());
            bothCacheUtil.set(MonitorConstants.REDIS_KEY_LAST_NOTICE_TIME + suffixName, new Date().getTime() + "");
        }
    }

    /**
     * A notice is needed when there is no previous set or time. Otherwise only enabled current
     * item names are compared with the last set; a match holds the mail back until more than a day
     * has passed. Example: last {A,B}, current {A}; with useContains the sets count as the same
     * and are held back, while the exact equals check sees a change and sends.
     */
    private boolean isNeedNotice(String targetIp, String suffixName, Map<Object, Object> gaussDbNgInfo,
            boolean useContains) {
        boolean needNotice = true;
        Set<Object> lastNoticeItems = bothCacheUtil.sGet(MonitorConstants.REDIS_SET_KEY_LAST_NOTICE_ITEM + suffixName);
        String lastNoticeTime = (String) bothCacheUtil.get(MonitorConstants.REDIS_KEY_LAST_NOTICE_TIME + suffixName);
        // Either key missing, for example after expiry or on first run, always allows a notice.
        if (CollectionUtils.isEmpty(lastNoticeItems) || StringUtils.isEmpty(lastNoticeTime)) {
            return needNotice;
        }

        log.info("Scene-Name:{}, value:{}", suffixName, gaussDbNgInfo);
        Set<Object> ngItemKeys = gaussDbNgInfo.keySet().stream()
                .filter(item -> isEnableNotice(targetIp, (String) item)).collect(Collectors.toSet());
        log.info("Last notice item:" + StringUtils.collectionToCommaDelimitedString(lastNoticeItems));
        log.info("Current notice item:" + StringUtils.collectionToCommaDelimitedString(ngItemKeys));
        // Logs the exact-equality result even when useContains picks the subset check on the next
        // step.
        log.info("Compare result: {}", equals(lastNoticeItems, ngItemKeys));
        log.info("Notice interval: {}", (new Date().getTime() - Long.parseLong(lastNoticeTime)) / 1000);
        boolean isSame = useContains ? contains(lastNoticeItems, ngItemKeys) : equals(lastNoticeItems, ngItemKeys);
        if (isSame) {
            long lastTime = Long.parseLong(lastNoticeTime);
            // Integer seconds since the last send must be strictly more than 86400; exactly one
            // day still counts as a repeat.
            needNotice = (new Date().getTime() - lastTime) / 1000 > SECONDS_ONE_DAY;
        }
        return needNotice;
    }

    private boolean isNeedNotice(String targetIp, String suffixName, Map<Object, Object> gaussDbNgInfo) {
        return isNeedNotice(targetIp, suffixName, gaussDbNgInfo, false);
    }

    /**
     * Set equality by mutual containment; two empty sets count as equal.
     */
    private boolean equals(Set<Object> srcSet1, Set<Object> srcSet2) {
        return srcSet1.containsAll(srcSet2) && srcSet2.containsAll(srcSet1);
    }

    /**
     * True when every item in the second set is in the first, so an empty current set is always
     * contained.
     */
    private boolean contains(Set<Object> srcSet1, Set<Object> srcSet2) {
        return srcSet1.containsAll(srcSet2);
    }

    /**
     * Same flow as isNeedNotice, but the last and current hashes are each turned into JSON and
     * bound to OmStatusDTO before being compared. The mail is held back only when compareObject
     * returns true and no more than a day has passed.
     */
    private boolean isNeedNoticeForGaussDbStatus(String suffixName, Map<Object, Object> gaussDbNgInfo) {
        boolean needNotice = true;
        Map<Object, Object> lastNoticeItems = bothCacheUtil
                .hmget(MonitorConstants.REDIS_SET_KEY_LAST_NOTICE_DB_STATUS_ITEM + suffixName);
        String lastNoticeTime = (String) bothCacheUtil.get(MonitorConstants.REDIS_KEY_LAST_NOTICE_TIME + suffixName);
        if (CollectionUtils.isEmpty(lastNoticeItems) || StringUtils.isEmpty(lastNoticeTime)) {
            return needNotice;
        }

        log.info("Last notice db status item:{}", lastNoticeItems);
        log.info("now notice db status item:{}", gaussDbNgInfo);
        log.info("Notice interval: {}", (new Date().getTime() - Long.parseLong(lastNoticeTime)) / 1000);
        // The JSON round trip lets both hashes be compared as the same typed object; fields that
        // OmStatusDTO does not bind do not take part in the comparison.
        OmStatusDTO oldStatusDTO = JSONUtil.toBean(JSONUtil.toJsonStr(lastNoticeItems), OmStatusDTO.class);
        OmStatusDTO newStatusDTO = JSONUtil.toBean(JSONUtil.toJsonStr(gaussDbNgInfo), OmStatusDTO.class);
        if (CompareObject.compareObject(oldStatusDTO, newStatusDTO)) {
            long lastTime = Long.parseLong(lastNoticeTime);
            needNotice = (new Date().getTime() - lastTime) / 1000 > SECONDS_ONE_DAY;
        }
        log.info("needNotice result:{}", needNotice);
        return needNotice;
    }

    private List<String> castToStrList(Set<Object> srcSet) {
        List<String> strList = new ArrayList<>();
        for (Object object : srcSet) {
            strList.add((String) object);
        }
        return strList;
    }

    /**
     * Exclusion is read from the excludeItems key of the target's gscheck mail settings. An empty
     * or missing list enables every item; "All" in any case, after trimming, disables every item;
     * otherwise an item is disabled when its name occurs anywhere in the list text as a substring.
     */
    private boolean isEnableNotice(String targetIp, String itemName) {
        ExtAlertInfoDTO extAlert = alertMailConfig.getExtAlertInfo(targetIp);
        String excludeItemsStr = null;
        if (extAlert != null && extAlert.getGscheckWarnMail() != null) {
            excludeItemsStr = extAlert.getGscheckWarnMail().get("excludeItems");
        }
        if (StringUtils.isEmpty(excludeItemsStr)) {
            return true;
        }
        return !StringUtils.isEmpty(excludeItemsStr) && !"All".equalsIgnoreCase(excludeItemsStr.trim())
                && !excludeItemsStr.contains(itemName);
    }

    /**
     * Sorts the caller's list in place. Each value's text is split on "}," into record pieces,
     * each printed as its key/value text. Example: "[{a=1, b=2}, {a=3}]" splits into "[{a=1, b=2"
     * and " {a=3}]", which print as "a=1, b=2" and "a=3".
     */
    private String getGaussDBStatusNoticeContent(List<String> noticeItems, Map<Object, Object> gaussDbNgInfo)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        Collections.sort(noticeItems);
        for (String noticeItem : noticeItems) {
            if (gaussDbNgInfo.get(noticeItem) == null) {
                continue;
            }
            List<String> itemArray = Arrays.asList(gaussDbNgInfo.get(noticeItem).toString().split("\\},"));
            // The banner with the item name is written only when the first piece is not "[]", so
            // an empty list value adds no header and no lines.
            if (CollectionUtil.isNotEmpty(itemArray) && !itemArray.get(0).equals("[]")) {
                sb.append("----------------------------------------------------------------------").append(noticeItem)
                        .append("----------------------------------------------------------------------").append(BR_STR);
            }
            itemArray.forEach((item) -> {
                if (item == null || item.equals("[]")) {
                    return;
                }
                // Keeps the text after the first "{" and strips every "}" and "]". A piece with no
                // "{" keeps its whole text, because indexOf returns -1 and the substring starts at
                // 0.
                sb.append(item.substring(item.indexOf("{") + 1).replaceAll("\\}|]", "")).append(BR_STR);
            });
        }
        return sb.toString();
    }

    /**
     * Sorts in place, then writes each item's raw value followed by a full "=" line; item names
     * themselves do not appear.
     */
    private String getExceptionNoticeContent(List<String> noticeItems, Map<Object, Object> gaussDbNgInfo) {
        StringBuilder sb = new StringBuilder();
        Collections.sort(noticeItems);
        for (String noticeItem : noticeItems) {
            sb.append(gaussDbNgInfo.get(noticeItem)).append(BR_STR);
            sb.append(getFixedLenStr(null, null, '=', MAIL_SEGMENT_TAG_LENGTH)).append(BR_STR);
        }
        return sb.toString();
    }

    /**
     * Per sorted item: a dotted banner ending in NG, the raw detail value, then a 46-character "="
     * line.
     */
    private String getGsCheckNoticeContent(List<String> noticeItems, Map<Object, Object> gaussDbNgInfo) {
        StringBuilder sb = new StringBuilder();
        Collections.sort(noticeItems);
        for (String noticeItem : noticeItems) {
            sb.append(getFixedLenStr(noticeItem, "NG", DOT_CHAR, MAIL_SEGMENT_TAG_LENGTH)).append(BR_STR);
            sb.append(gaussDbNgInfo.get(noticeItem)).append(BR_STR);
            sb.append(getFixedLenStr(null, null, '=', MAIL_SEGMENT_TAG_LENGTH)).append(BR_STR);
        }
        return sb.toString();
    }

    /**
     * Writes each result line followed by <br> and closes with a single "=" line; an empty list
     * yields only that line.
     */
    private String getSelectCountNoticeContent(List<String> resultData) {
        StringBuilder sb = new StringBuilder();
        for (String str : resultData) {
            sb.append(str).append(BR_STR);
        }
        sb.append(getFixedLenStr(null, null, '=', MAIL_SEGMENT_TAG_LENGTH)).append(BR_STR);
        return sb.toString();
    }

    /**
     * One CheckConnCount NG banner heads the block; below it, each listed instance's raw JSON
     * value from the hash fills one line.
     */
    private String getConnUsageNoticeContent(List<String> noticeItems, Map<Object, Object> gaussDbConnUsageInfo) {
        StringBuilder sb = new StringBuilder();
        Collections.sort(noticeItems);
        sb.append(getFixedLenStr("CheckConnCount", "NG", DOT_CHAR, MAIL_SEGMENT_TAG_LENGTH)).append(BR_STR);
        for (String noticeItem : noticeItems) {
            sb.append(gaussDbConnUsageInfo.get(noticeItem)).append(BR_STR);
        }
        sb.append(getFixedLenStr(null, null, '=', MAIL_SEGMENT_TAG_LENGTH)).append(BR_STR);
        return sb.toString();
    }

    /**
     * Same layout as the connection usage block, with a CheckRunMode banner and each instance's
     * raw mode JSON.
     */
    private String getRunModeNoticeContent(List<String> noticeItems, Map<Object, Object> gaussDbRunModeInfo) {
        StringBuilder sb = new StringBuilder();
        Collections.sort(noticeItems);
        sb.append(getFixedLenStr("CheckRunMode", "NG", DOT_CHAR, MAIL_SEGMENT_TAG_LENGTH)).append(BR_STR);
        for (String noticeItem : noticeItems) {
            sb.append(gaussDbRunModeInfo.get(noticeItem)).append(BR_STR);
        }
        sb.append(getFixedLenStr(null, null, '=', MAIL_SEGMENT_TAG_LENGTH)).append(BR_STR);
        return sb.toString();
    }

    /**
     * Pads between start and end with fillChar up to length; a null start or end becomes a single
     * fillChar. Example: ("CheckConnCount","NG",'.',46) is 14 + 30 dots + 2 = 46 characters, and
     * (null,null,'=',46) gives 46 '=' characters. If start and end together pass length, no
     * padding is added and the result is longer.
     */
    private String getFixedLenStr(String startStr, String endStr, char fillChar, int length) {
        String sStr = (startStr == null) ? Character.toString(fillChar) : startStr;
        String eStr = (endStr == null) ? Character.toString(fillChar) : endStr;
        int fillLen = length - sStr.length() - eStr.length();

        StringBuilder sb = new StringBuilder();
        sb.append(sStr);
        for (int i = 0; i < fillLen; i++) {
            sb.append(fillChar);
        }
        sb.append(eStr);
        return sb.toString();
    }

    /**
     * Takes the text between numtodsinterval and the next comma, then drops "(". Example:
     * "...numtodsinterval(30, 'SECOND')" gives "30". A marker at index 0 or missing, or no comma
     * after it, gives an empty string.
     */
    private String getDelaySecond(final String content) {
        String lowerStr = content.toLowerCase();
        int posStart = lowerStr.indexOf(FUNC_NUMTODSINTERVAL);
        int posEnd = lowerStr.indexOf(",", posStart);
        if (posStart > 0 && posEnd > posStart) {
            String delaySecond = lowerStr.substring(posStart + FUNC_NUMTODSINTERVAL.length(), posEnd).replaceAll("\\(",
                    "");
            return delaySecond;
        } else {
            return "";
        }
    }

    private String appendFloatIP(String floatIp, String content) {
        return appendFloatIP(floatIp, null, content);
    }

    /**
     * Null or empty content is returned unchanged. Otherwise it adds a bold cluster line, an
     * optional subject line and a details label line before the content.
     */
    private String appendFloatIP(String floatIp, String subject, String content) {
        if (StringUtils.isEmpty(content)) {
            return content;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<B>集群:").append(floatIp).append("</B>").append(BR_STR);
        if (!StringUtils.isEmpty(subject)) {
            sb.append("主题:").append(subject).append(BR_STR);
        }
        sb.append("详情:").append(BR_STR);
        sb.append(content);
        return sb.toString();
    }

    public Map<String, String> buildGsCheckMailData() {

        return null;
    }

    // 数据库的命令检查报告，这里只生成问题的内容
    public String analyzeGsCheck(String targetIp, List<GsCheckInfo> gsCheckAlertList) {
        // appendedItems keeps the first entry per item name; later entries with the same name are
        // skipped even if their status differs.
        StringBuilder sb = new StringBuilder();
        List<String> appendedItems = new ArrayList<>();
        for (GsCheckInfo gsCheckInfo : gsCheckAlertList) {
            String itemName = gsCheckInfo.getItemName();
            // 同一个itemName只展现一次
            if (appendedItems.contains(itemName) || !isEnableNotice(targetIp, itemName)) {
                continue;
            }
            // The detail is read from the gs check hash for the entry's scene, except
            // CheckConnCount, whose detail sits in the target's connection usage hash under the
            // same field name.
            String redisKey = MonitorConstants.REDIS_MAP_KEY_GAUSSDB_NG + targetIp + gsCheckInfo.getSceneName();
            if ("CheckConnCount".equals(itemName)) {
                redisKey = MonitorConstants.REDIS_MAP_KEY_GAUSSDB_CONNUSAGE + targetIp;
            }
            // 从缓存中获取问题详情
            String itemResultDetail = (String) bothCacheUtil.hget(redisKey, itemName);
            // Falls back to the check's own description when the cache has no detail.
            if (StringUtils.isEmpty(itemResultDetail)) {
                itemResultDetail = gsCheckInfo.getDescription();
            }
            // Resolved items show only a dotted OK banner; firing items get an NG banner, their
            // detail and an "=" separator.
            if (MonitorConstants.RESOLVED.equals(gsCheckInfo.getStatus())) {
                sb.append(getFixedLenStr(itemName, "OK", DOT_CHAR, MAIL_SEGMENT_TAG_LENGTH)).append(BR_STR);
            } else {
                sb.append(getFixedLenStr(itemName, "NG", DOT_CHAR, MAIL_SEGMENT_TAG_LENGTH)).append(BR_STR);
                sb.append(itemResultDetail).append(BR_STR);
                sb.append(getFixedLenStr(null, null, '=', MAIL_SEGMENT_TAG_LENGTH)).append(BR_STR);
            }
            appendedItems.add(itemName);
        }

        return sb.toString();
    }

    // 数据库的命令检查报告，这里只生成问题的内容
    @SuppressWarnings("unchecked")
    public List<AlertMailInfo> analyzeGsSqlCheck(String targetIp, List<GsCheckInfo> gsCheckAlertList) {
        // One AlertMailInfo per entry, with no dedup by item; each one carries the target as
        // cluster key and the entry's summary as subject.
        List<AlertMailInfo> mailInfoList = new ArrayList<>();
        for (GsCheckInfo gsCheckInfo : gsCheckAlertList) {
            AlertMailInfo mailInfo = new AlertMailInfo();

            StringBuilder sb = new StringBuilder();
            String redisKey = MonitorConstants.REDIS_MAP_KEY_GAUSSDB_SELECTCOUNT + targetIp + gsCheckInfo.getSceneName();
            String sceneName = gsCheckInfo.getSceneName();
            // Only resolved entries get a status line before the detail.
            if (MonitorConstants.RESOLVED.equals(gsCheckInfo.getStatus())) {
                sb.append("Status:").append(gsCheckInfo.getStatus()).append(BR_STR);
            }
            String itemResultDetail = gsCheckInfo.getDescription();
            try {
                // The cached field is cast to a list of lines; a failure in the read or in the
                // cast is logged and the description is kept as the detail.
                List<String> itemResultDetailLines = (List<String>) bothCacheUtil.hget(redisKey, sceneName);
                if (!CollectionUtils.isEmpty(itemResultDetailLines)) {
                    itemResultDetail = getSelectCountNoticeContent(itemResultDetailLines);
                }
            } catch (Exception e) {
                log.error("An error occurs while obtaining the detail info from cache.", e);
            }

            sb.append(itemResultDetail).append(BR_STR);
            mailInfo.setAlertContent(sb.toString());
            mailInfo.setDbIpAndPort(targetIp);
            mailInfo.setAlertSubject(gsCheckInfo.getSummary());
            mailInfoList.add(mailInfo);
        }

        return mailInfoList;
    }

    public List<AlertMailInfo> analyzeGsOmStatus(String targetIp, List<GsOmStatusInfo> gsOmStatusAlertList) {
        // 优先判断是否需要使用原始行的方式
        List<AlertMailInfo> mailInfoListFromOriginalLines = buildFromOriginalLines(targetIp);
        if (!CollectionUtils.isEmpty(mailInfoListFromOriginalLines)) {
            return mailInfoListFromOriginalLines;
        }

        // Descriptions and summaries are grouped by item type in two passes over the list;
        // Collectors.groupingBy throws NullPointerException if any item type is null.
        Map<String, List<String>> gsOmStatusAlertDescriptionMap = gsOmStatusAlertList.stream()
                .collect(Collectors.groupingBy(GsOmStatusInfo::getOmItemType,
                        Collectors.mapping(GsOmStatusInfo::getStatusAndDescription, Collectors.toList())));
        Map<String, List<String>> gsOmStatusSummaryMap = gsOmStatusAlertList.stream()
                .collect(Collectors.groupingBy(GsOmStatusInfo::getOmItemType,
                        Collectors.mapping(GsOmStatusInfo::getSummary, Collectors.toList())));
        Set<String> itemTypeSet = gsOmStatusAlertDescriptionMap.keySet();
        List<AlertMailInfo> mailInfoList = new ArrayList<>();
        for (String itemType : itemTypeSet) {
            StringBuilder sb = new StringBuilder();
            // The banner becomes the separator, so buildMailContent prints it once for every group
            // of records that share it under one subject.
            sb.append("----------------------------------------------------------------------").append(itemType)
                    .append("----------------------------------------------------------------------").append(BR_STR);
            AlertMailInfo alertMailInfo = new AlertMailInfo();
            mailInfoList.add(alertMailInfo);
            alertMailInfo.setDbIpAndPort(targetIp);
            alertMailInfo.setAlertContentSeperator(sb.toString());
            if (!CollectionUtils.isEmpty(gsOmStatusSummaryMap.get(itemType))) {
                // 取第一个summary作为主题
                alertMailInfo.setAlertSubject(gsOmStatusSummaryMap.get(itemType).get(0));
            }

            // The abnormal status hash is read again for each item type; a cached list for the
            // type takes precedence over the joined descriptions.
            Map<Object, Object> gaussDbStatusInfo = bothCacheUtil
                    .hmget(MonitorConstants.REDIS_MAP_KEY_GAUSSDB_ABNORMAL + targetIp);
            List<String> itemArray = null;
            if (gaussDbStatusInfo != null && gaussDbStatusInfo.get(itemType) != null) {
                itemArray = Arrays.asList(gaussDbStatusInfo.get(itemType).toString().split("\\},"));
            }

            // Parsed the same way as getGaussDBStatusNoticeContent; a value of "[]" or no cached
            // value falls through to the descriptions.
            if (CollectionUtil.isNotEmpty(itemArray) && !itemArray.get(0).equals("[]")) {
                StringBuilder sbContent = new StringBuilder();
                itemArray.forEach((item) -> {
                    if (item == null || item.equals("[]")) {
                        return;
                    }
                    sbContent.append(item.substring(item.indexOf("{") + 1).replaceAll("\\}|]", "")).append(BR_STR);
                });
                alertMailInfo.setAlertContent(sbContent.toString());
            } else {
                // 这个itemType记录的所有告警，使用<br>换行拼到一起即可
                alertMailInfo.setAlertContent(CollectionUtil.join(gsOmStatusAlertDescriptionMap.get(itemType), BR_STR));
            }

        }

        return mailInfoList;
    }

    /**
     * Returns an empty list when no original lines are cached for the target. Otherwise it returns
     * one record whose content is all lines joined with <br>, with no subject or separator set.
     */
    private List<AlertMailInfo> buildFromOriginalLines(String targetIp) {
        @SuppressWarnings("unchecked")
        List<String> originalLines = (List<String>) bothCacheUtil.hget(
                MonitorConstants.REDIS_MAP_KEY_GAUSSDB_OM_STATUS_ORIGINAL_LINES + targetIp, targetIp);
        if (CollectionUtils.isEmpty(originalLines)) {
            return Collections.emptyList();
        }

        List<AlertMailInfo> mailInfoList = new ArrayList<>();
        AlertMailInfo alertMailInfo = new AlertMailInfo();
        alertMailInfo.setDbIpAndPort(targetIp);
        alertMailInfo.setAlertContent(CollectionUtil.join(originalLines, BR_STR));
        mailInfoList.add(alertMailInfo);
        return mailInfoList;
    }

    /**
     * Firing mails are sent first and resolved ones second; each type uses its own lock and queue.
     */
    public void sendOutAlertMail() {
        sendOutAlertMail(MonitorConstants.FIRING);
        sendOutAlertMail(MonitorConstants.RESOLVED);
    }

    public void sendOutAlertMail(String alertMailType) {
        // Each alert type locks its own key, so firing and resolved queues are drained
        // independently.
        String lockKey = "uoamp:aggregateMailByCluster" + alertMailType;
        RLock rlock = doLock(lockKey, DEFAULT_LOCK_AWAIT_TIME);
        log.info("Get the send mail lock successfully.");
        String queueName = MonitorConstants.REDIS_KEY_MAIL_LIST_KEY;
        if (MonitorConstants.RESOLVED.equals(alertMailType)) {
            queueName = MonitorConstants.REDIS_KEY_RESOLVED_MAIL_LIST_KEY;
        }

        // 将邮件信息按照集群的维度进行聚合，key为集群的ip
        Map<String, List<AlertMailInfo>> mailInfoMap = new HashMap<>();
        try {
            // Pops until the queue returns null. Records are grouped by dbIpAndPort, and popped
            // entries are not put back after this point, whatever the send result.
            while (true) {
                AlertMailInfo mailInfo = (AlertMailInfo) redisUtil.lPop(queueName);
                if (mailInfo == null) {
                    break;
                }

                List<AlertMailInfo> mailInfoList = mailInfoMap.get(mailInfo.getDbIpAndPort());
                if (mailInfoList == null) {
                    mailInfoList = new ArrayList<>();
                    mailInfoMap.put(mailInfo.getDbIpAndPort(), mailInfoList);
                }
                mailInfoList.add(mailInfo);
            }
        } finally {
            // Unlocking in finally releases the lock even when a pop fails; building and sending
            // below run without the lock.
            rlock.unlock();
        }
        if (CollectionUtils.isEmpty(mailInfoMap)) {
            log.info("No alert mail info found in queue, skip it.");
            return;
        }
        // 通过不同的邮箱地址，找到对应的ip地址
        Set<String> ipSet = mailInfoMap.keySet();
        Map<String, List<String>> toAddrMap = new HashMap<>();
        // Inverts cluster to recipients into recipient to clusters, so each address gets one mail.
        // Example: cluster A configured for "x;y" and cluster B for "y" give x→[A] and y→[A,B].
        for (String ipAndPort : ipSet) {
            String toAddr = getToMailAddress(ipAndPort);
            String[] addrArr = toAddr.split(";");
            for (int i = 0; i < addrArr.length; i++) {
                List<String> targetIpList = toAddrMap.get(addrArr[i]);
                if (targetIpList == null) {
                    targetIpList = new ArrayList<>();
                    toAddrMap.put(addrArr[i], targetIpList);
                }
                if (!targetIpList.contains(ipAndPort)) {
                    targetIpList.add(ipAndPort);
                }
            }
        }

        log.debug("Send mail to addresses: {}", toAddrMap);

        String alertSubject = MonitorConstants.RESOLVED.equals(alertMailType) ? DEFAULT_RESOLVED_MAIL_SUBJECT : DEFAULT_MAIL_SUBJECT;

        // One mail per address, sharing one subject chosen by alert type; the send result is not
        // checked.
        toAddrMap.forEach((k, v) -> {
            String mailContent = buildGroupMailContent(v, mailInfoMap);
            MailUtil.sendMail(k, alertSubject, mailContent);
        });

    }

    // 将同一个邮件地址的多个集群的告警内容，拼接到一个邮件内容中
    private String buildGroupMailContent(List<String> targetIpList, Map<String, List<AlertMailInfo>> mailInfoMap) {
        StringBuilder sb = new StringBuilder();
        for (String targetIp : targetIpList) {
            List<AlertMailInfo> mailInfoList = mailInfoMap.get(targetIp);
            String singleGroupContent = buildSingleGroupContent(mailInfoList);
            if (StringUtils.isEmpty(singleGroupContent)) {
                continue;
            }
            sb.append("<div>");
            sb.append("<B>集群:").append(targetIp).append("</B>").append(BR_STR);
            sb.append(singleGroupContent);
            sb.append("</div>");
        }
        return sb.toString();
    }

    /**
     * Per subject: a subject label line, a details label line, then the grouped content. Subjects
     * whose content builds empty are skipped, and the order comes from the HashMap.
     */
    private String buildSingleGroupContent(List<AlertMailInfo> mailInfoList) {
        StringBuilder sb = new StringBuilder();
        Map<String, Map<String, List<AlertMailInfo>>> groupBySubjectMap = groupBySubject(mailInfoList);
        for (String subjectStr : groupBySubjectMap.keySet()) {
            String subMailContent = buildMailContent(groupBySubjectMap.get(subjectStr));
            if (StringUtils.isEmpty(subMailContent)) {
                continue;
            }
            sb.append("主题:").append(subjectStr).append(BR_STR);
            sb.append("详情:").append(BR_STR);
            sb.append(subMailContent);
        }
        return sb.toString();
    }

    // 按照邮件的主题进行聚合
    private Map<String, Map<String, List<AlertMailInfo>>> groupBySubject(List<AlertMailInfo> mailInfoList) {
        Map<String, List<AlertMailInfo>> groupBySubjectMap = mailInfoList.stream()
                .collect(Collectors.groupingBy(AlertMailInfo::getAlertSubject));

        Map<String, Map<String, List<AlertMailInfo>>> groupBySubjectAndSepMap = new HashMap<>();
        for (String subjectStr : groupBySubjectMap.keySet()) {
            Map<String, List<AlertMailInfo>> groupBySeperatorMap = new HashMap<>();
            for (AlertMailInfo mailInfo : groupBySubjectMap.get(subjectStr)) {
                // AlertMailInfo上携带的seperator内容
                String seperatorStr = StringUtils.isEmpty(mailInfo.getAlertContentSeperator()) ? ""
                        : mailInfo.getAlertContentSeperator();
                // 按照分隔符seperator的内容来聚合
                List<AlertMailInfo> subList = groupBySeperatorMap.get(seperatorStr);
                if (subList == null) {
                    subList = new ArrayList<>();
                    groupBySeperatorMap.put(seperatorStr, subList);
                }
                if (!subList.contains(mailInfo))
                    subList.add(mailInfo);
            }

            groupBySubjectAndSepMap.put(subjectStr, groupBySeperatorMap);
        }
        return groupBySubjectAndSepMap;
    };

    // 拼接邮件内容，按照各自的分隔符进行拼接
    private String buildMailContent(Map<String, List<AlertMailInfo>> mailInfoMap) {
        StringBuilder sb = new StringBuilder();
        for (String seperatorStr : mailInfoMap.keySet()) {
            // 依次拼接各自的分隔符，加上具体的邮件内容alertContent
            sb.append(StringUtils.isEmpty(seperatorStr) ? "" : seperatorStr);
            for (AlertMailInfo mailInfo : mailInfoMap.get(seperatorStr)) {
                sb.append(mailInfo.getAlertContent()).append(BR_STR);
            }
        }
        return sb.toString();
    }

    /**
     * Lock name is the prefix plus ":LOCK". lock blocks until the lock is acquired, and the lease
     * time makes Redisson release it after that many seconds even without unlock.
     */
    private RLock doLock(String lockNamePrefix, long leaseTime) {
        RLock rlock = redissonClient.getLock(lockNamePrefix + ":LOCK");
        rlock.lock(leaseTime, TimeUnit.SECONDS);
        return rlock;
    }

}
