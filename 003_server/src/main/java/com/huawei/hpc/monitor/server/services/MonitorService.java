/*
 * Turns grouped alert data into mail entries and queues them in Redis for later sending. Log
 * alarms are looked up in a monthly Elasticsearch index for today and merged with the alarms
 * carried by the incoming alert. They are then rendered into HTML text by alarm type, using
 * configured alarm descriptions whose placeholders are filled from the parsed alarm content.
 * Check, status and SQL alerts are rendered by WarnMailService instead. Each process method picks
 * the firing or resolved Redis list by group status, and rendering keeps host names in instance
 * fields, so analyzeAlarmLog is synchronized.
 */
package com.huawei.hpc.monitor.server.services;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.json.JSONUtil;

import com.huawei.hpc.common.om.AlarmDesc;
import com.huawei.hpc.monitor.server.config.AlarmDescProperties;
import com.huawei.hpc.monitor.server.config.MonitorConstants;
import com.huawei.hpc.monitor.server.entity.AlarmInfo;
import com.huawei.hpc.monitor.server.entity.AlertMailInfo;
import com.huawei.hpc.monitor.server.entity.CmAlarmNodes;
import com.huawei.hpc.monitor.server.entity.DnAlarmNodes;
import com.huawei.hpc.monitor.server.entity.GsCheckInfo;
import com.huawei.hpc.monitor.server.entity.GsOmStatusInfo;
import com.huawei.hpc.monitor.server.msg.WarnMailService;
import com.huawei.hpc.monitor.server.util.RedisUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 告警分组邮件聚合实现类
 */
@Service
public class MonitorService {
    private static final Logger log = LoggerFactory.getLogger(MonitorService.class);

    /**
     * HTML line break that joins every line of the mail body, since the content is sent as HTML
     * text.
     */
    private static final String BR_STR = "<br>";

    /**
     * Each DEFAULT_*_SUBJECT is used only when the caller passes an empty subject, while each
     * *_RESOLVED_SUBJECT is always used for resolved groups, whatever subject the caller gave.
     */
    private static final String DEFAULT_ALARM_LOG_SUBJECT = "【告警】数据库存在异常日志告警";

    private static final String DEFAULT_ALARM_LOG_RESOLVED_SUBJECT = "【告警】数据库异常日志告警已恢复";

    private static final String DEFAULT_GSCHECK_SUBJECT = "【告警】数据库定期巡检发现异常";

    private static final String DEFAULT_GSCHECK_RESOLVED_SUBJECT = "【告警】数据库定期巡检异常已恢复";

    private static final String DEFAULT_GSOM_SUBJECT = "【告警】数据库状态检查发现异常";

    private static final String DEFAULT_GSOM_RESOLVED_SUBJECT = "【告警】数据库状态异常已恢复";

    private static final String DEFAULT_GSSQL_SUBJECT = "【告警】数据库SQL检查发现异常";

    private static final String DEFAULT_GSSQL_RESOLVED_SUBJECT = "【告警】数据库SQL检查异常已恢复";

    private static final String DEFAULT_COMMON_SUBJECT = "【告警】数据库检查发现异常";

    private static final String DEFAULT_COMMON_RESOLVED_SUBJECT = "【告警】数据库检查异常已恢复";

    /**
     * 24 * 60 * 60 = 86400 seconds, passed to RedisUtil.lSet on every push to the mail queues.
     */
    private static final long DEFAULT_CACHE_EXPIRE_SECONDS = 24 * 60 * 60;

    @Autowired
    private AlarmDescProperties alarmDescProperties;

    @Autowired
    private WarnMailService warnMailService;

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    @Autowired
    private RedisUtil redisUtil;

    /**
     * Host names found while rendering one mail, separated by spaces. analyzeAlarmLog empties them
     * first and runs one call at a time, since they are shared by all callers of this bean.
     */
    private String cmHostNames = "";

    /**
     * Filled from the peer host parsed out of DN alarm content with more than three fields.
     */
    private String dnHostNames = "";

    /**
     * Filled from alarm_server of ETCD alarms.
     */
    private String etcdHostNames = "";

    /**
     * Filled from alarm_server of OM alarms.
     */
    private String omHostNames = "";

    /**
     * Filled from a non-blank alarm_server of any alarm that reaches the last branch of
     * generateAlarmContent.
     */
    private String logicHostNames = "";

    /**
     * Returns midnight of the current day in the JVM's default time zone, as epoch milliseconds.
     * It is the lower bound of the alarm search and the start of the time range printed in each
     * mail section title.
     */
    public long getTodayStart() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Searches today's log alarms up to endTime for the given IPs and maps each hit to an
     * AlarmInfo. A failed search is logged and yields an empty list, so callers cannot tell an
     * error from "no alarms".
     */
    public List<AlarmInfo> getAlarmInfo(long endTime, List<String> ips) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1; months below 10 get a leading zero, so month
        // 3 gives "03" and month 11 gives "11". Only the current month's index is searched.
        int curMonth = (calendar.get(Calendar.MONTH) + 1);
        String esIndex = "gaussdb-alarm-" + calendar.get(Calendar.YEAR) + "." +
            (curMonth > 9 ? curMonth : "0" + curMonth);

        SearchRequest request = new SearchRequest(esIndex);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder shouldIpBuilder = new BoolQueryBuilder();
        // Each IP adds a should clause; inside a bool query with no must clause, at least one of
        // them has to match, so the alarm_ip must be one of the listed IPs.
        if (!CollectionUtils.isEmpty(ips)) {
            for (String ipStr : ips) {
                shouldIpBuilder.should(QueryBuilders.termQuery("alarm_ip", ipStr));
            }
        }
        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("alarm_time");
        rangeQueryBuilder.from(this.getTodayStart());
        rangeQueryBuilder.to(endTime);
        // The range bound and the IP group are both must clauses, so a hit has to satisfy both.
        sourceBuilder.query(QueryBuilders.boolQuery().must(rangeQueryBuilder).must(shouldIpBuilder));
        // At most 10000 hits are read in one page; anything beyond that is not returned.
        sourceBuilder.from(0).size(10000);
        // Sorting by alarm_id groups equal ids next to each other, which the repeat counting in
        // generateAlarmContent relies on, because it only counts consecutive runs.
        sourceBuilder.sort("alarm_id", SortOrder.DESC);
        request.source(sourceBuilder);
        SearchResponse response = null;
        try {
            response = restHighLevelClient.search(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("search alarm info error: " + e);
        }
        List<AlarmInfo> alarmInfoList = new ArrayList<>();
        if (response != null) {
            SearchHit[] hits = response.getHits().getHits();
            for (SearchHit hit : hits) {
                alarmInfoList.add(JSONUtil.toBean(JSONUtil.toJsonStr(hit.getSourceAsString()), AlarmInfo.class));
            }
        }
        return alarmInfoList;
    }

    /**
     * Each map key identifies a database by host text and maps to the alarms reported for it. For
     * each key the IPs are taken from the key, today's alarms for those IPs are fetched, and the
     * merged list is rendered and queued under that key. An IOException while rendering is logged,
     * and the remaining keys are still processed.
     */
    public void processAlarmInfoByAlerts(String subjectStr, String groupStatus,
                                         Map<String, List<AlarmInfo>> alertsMap) {
        if (CollectionUtils.isEmpty(alertsMap)) {
            return;
        }
        String alarmAlertSubject = StringUtils.isEmpty(subjectStr)
            ? DEFAULT_ALARM_LOG_SUBJECT
            : subjectStr;
        alertsMap.forEach((k, v) -> {
            List<String> alarmIpList = getIpAddresses(k);
            List<AlarmInfo> alarmInfoList = getAlarmInfo(Calendar.getInstance().getTimeInMillis(), alarmIpList);
            // If the search returns nothing, the alarms from the alert are rendered as they came
            // in.
            List<AlarmInfo> newAlarmInfoList = v;
            if (!CollectionUtils.isEmpty(alarmInfoList)) {
                // Keeps only the fetched alarms whose ids appear in the alert, in search order.
                // Alert entries whose ids were not found are then appended by checkAlarmInfoList.
                List<String> alarmIdList = v.stream().map(AlarmInfo::getAlarm_id).collect(Collectors.toList());
                newAlarmInfoList = alarmInfoList.stream().filter(it -> alarmIdList.contains(it.getAlarm_id()))
                    .collect(Collectors.toList());
                this.checkAlarmInfoList(newAlarmInfoList, v);
                log.info("Found AlarmInfoList:{}", newAlarmInfoList);
            }
            if (!CollectionUtils.isEmpty(newAlarmInfoList)) {
                try {
                    // false: the content is only returned and queued here, not mailed at once.
                    String content = this.analyzeAlarmLog(newAlarmInfoList, false);
                    if (MonitorConstants.RESOLVED.equals(groupStatus)) {
                        this.putAlertResolvedMailIntoQueue(DEFAULT_ALARM_LOG_RESOLVED_SUBJECT, content, k);
                    } else {
                        this.putAlertMailIntoQueue(alarmAlertSubject, content, k);
                    }
                } catch (IOException e) {
                    log.error("An error occurs while analyzing alarm log.", e);
                }
            }
        });
    }

    /**
     * Appends to esAlarmInfoList, in place, each alert alarm whose id is not already in it. The id
     * list is built once before the loop, so two alert entries with the same missing id are both
     * appended.
     */
    private void checkAlarmInfoList(List<AlarmInfo> esAlarmInfoList, List<AlarmInfo> alertAlarmInfo) {
        List<String> alarmIdList = esAlarmInfoList.stream().map(AlarmInfo::getAlarm_id).collect(Collectors.toList());
        for (AlarmInfo alarmInfo : alertAlarmInfo) {
            if (!alarmIdList.contains(alarmInfo.getAlarm_id())) {
                esAlarmInfoList.add(alarmInfo);
            }
        }
    }

    /**
     * Builds the mail body from five sections (CM, DN, ETCD, OM and Logic Replication), each made
     * of a title line and the rendered alarms of that exact alarm_type. Alarms of any other type
     * are left out. When isSendDirectly is true, the body is also mailed straight away through
     * WarnMailService.
     */
    private synchronized String analyzeAlarmLog(List<AlarmInfo> alarmInfoList, boolean isSendDirectly) throws IOException {
        List<AlarmDesc> alarmList = alarmDescProperties.getAlarmList();
        // The host name fields are shared by every caller of this singleton bean, so they are
        // reset here, under the method's lock, before each render.
        cmHostNames = dnHostNames = etcdHostNames = omHostNames = logicHostNames = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The time range covers today's midnight to now, with both ends formatted as yyyy-MM-dd
        // HH:mm:ss and separated by two spaces.
        String searchDateStr = sdf.format(this.getTodayStart()) + "  " + sdf.format(Calendar.getInstance().getTime());
        List<AlarmInfo> cmAlarmList = alarmInfoList.stream().filter(x -> x.getAlarm_type().equals("CM"))
            .collect(Collectors.toList());
        StringBuilder cmTotalSb = generateAlarmContent(alarmList, cmAlarmList);
        // Each title is built after its generateAlarmContent call, because that call is what fills
        // the matching host name field used in the title.
        String cmTitle = searchDateStr + " " + cmHostNames +
            "服务器数据库出现CM类型的日志告警信息如下：" + BR_STR;

        List<AlarmInfo> dnAlarmList = alarmInfoList.stream().filter(x -> x.getAlarm_type().equals("DN"))
            .collect(Collectors.toList());
        StringBuilder dnTotalSb = generateAlarmContent(alarmList, dnAlarmList);
        String dnTitle = searchDateStr + " " + dnHostNames +
            "服务器数据库出现DN类型的日志告警信息如下：" + BR_STR;

        List<AlarmInfo> etcdAlarmList = alarmInfoList.stream().filter(x -> x.getAlarm_type().equals("ETCD"))
            .collect(Collectors.toList());
        StringBuilder etcdTotalSb = generateAlarmContent(alarmList, etcdAlarmList);
        String etcdTitle = searchDateStr + " " + etcdHostNames +
            "服务器数据库出现ETCD类型的日志告警信息如下：" + BR_STR;

        List<AlarmInfo> omAlarmList = alarmInfoList.stream().filter(x -> x.getAlarm_type().equals("OM"))
            .collect(Collectors.toList());
        StringBuilder omTotalSb = generateAlarmContent(alarmList, omAlarmList);
        String omTitle = searchDateStr + " " + omHostNames +
            "服务器数据库出现OM类型的日志告警信息如下：" + BR_STR;

        List<AlarmInfo> logicRepAlarmList = alarmInfoList.stream()
            .filter(x -> x.getAlarm_type().equals("Logic Replication")).collect(Collectors.toList());
        StringBuilder logicRepTotalSb = generateAlarmContent(alarmList, logicRepAlarmList);
        String logicRepTitle = searchDateStr + " " + logicHostNames +
            "服务器数据库出现Logic Replication类型的日志告警信息如下：" + BR_STR;

        // generateAlarmContent returns null for an empty list, and isNotBlank(null) is false, so a
        // type with no rendered alarms adds no title and no text.
        String mailContent = (StringUtils.isNotBlank(cmTotalSb) ? cmTitle + cmTotalSb.toString() + BR_STR : "")
            + (StringUtils.isNotBlank(dnTotalSb) ? dnTitle + dnTotalSb.toString() + BR_STR : "")
            + (StringUtils.isNotBlank(etcdTotalSb) ? etcdTitle + etcdTotalSb.toString() + BR_STR : "")
            + (StringUtils.isNotBlank(omTotalSb) ? omTitle + omTotalSb.toString() + BR_STR : "")
            + (StringUtils.isNotBlank(logicRepTotalSb) ? logicRepTitle + logicRepTotalSb.toString() + BR_STR : "");
        if (isSendDirectly) {
            warnMailService.sendGaussDbAlarmMail(mailContent);
        }
        return mailContent;
    }

    /**
     * Renders one block per run of consecutive alarms with the same id, followed by that run's
     * count. Only alarms that have a configured description with switch "ON" are rendered, and
     * only the first matching description is used. Example: ids A, A, B give block A, "出现次数: 2",
     * block B, "出现次数: 1". Alarms that are skipped do not break a run, so the sequence A, X (off),
     * A still counts A twice.
     */
    private StringBuilder generateAlarmContent(List<AlarmDesc> alarmList, List<AlarmInfo> alarmInfoList) {
        if (CollectionUtils.isEmpty(alarmInfoList)) {
            return null;
        }
        String alarmId = "";
        int repeatTimes = 1;
        StringBuilder totalSb = new StringBuilder();
        for (AlarmInfo alarmInfo : alarmInfoList) {
            List<AlarmDesc> tempDescList = alarmList.stream().filter(x -> x.getAlarmId()
                .equals(alarmInfo.getAlarm_id())).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(tempDescList) && tempDescList.get(0).getAlarmSwitch().equals(("ON"))) {
                // A repeated id only raises the count, so placeholders and host names are taken
                // from the first alarm of each run alone.
                if (alarmId.equals(alarmInfo.getAlarm_id())) {
                    repeatTimes++;
                } else {
                    // A non-empty buffer means an earlier run is open, so its count is written
                    // before the new block starts, and the counter restarts at 1.
                    if (StringUtils.isNoneEmpty(totalSb)) {
                        totalSb.append("出现次数: " + repeatTimes + BR_STR);
                        repeatTimes = 1;
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("ID: " + tempDescList.get(0).getAlarmId() + BR_STR);
                    stringBuilder.append("告警名称: " + tempDescList.get(0).getAlarmName() + BR_STR);
                    String alarmMeans = tempDescList.get(0).getAlarmMeans();
                    // Placeholders and host names are only taken when the type, the content and
                    // the server are all non-empty. Otherwise the description text is used with
                    // its placeholders left in place.
                    if (!StringUtils.isAnyEmpty(alarmInfo.getAlarm_type(),
                        alarmInfo.getAlarm_content(), alarmInfo.getAlarm_server())) {
                        // More than three comma-separated fields is the test for structured
                        // content. Single quotes become double quotes and the hyphens in keys are
                        // removed before parsing, so a key like 'node-HostName' maps to the
                        // nodeHostName field. Hyphens inside values are kept, so "db-01" stays.
                        if (alarmInfo.getAlarm_type().equals("CM")
                            && alarmInfo.getAlarm_content().split(",").length > 3) {
                            CmAlarmNodes cmAlarmNodes = JSONUtil.toBean(JSONUtil.toJsonStr(
                                alarmInfo.getAlarm_content().replace("'", "\"").replaceAll("-(?=[^\"]*\"\\s*:)", "")),
                                CmAlarmNodes.class);
                            if (cmAlarmNodes != null) {
                                if (StringUtils.isNotBlank(cmAlarmNodes.getNodeHostName())
                                    && !(" " + cmHostNames).contains(" " + cmAlarmNodes.getNodeHostName() + " ")) {
                                    // The check matches whole names, so "db1" is still added
                                    // once "db10" is present.
                                    cmHostNames = cmHostNames + cmAlarmNodes.getNodeHostName() + " ";
                                }
                                // Each placeholder is replaced with the parsed value, or with an
                                // empty string when that field is missing from the content.
                                alarmMeans = alarmMeans.replace("[component-name]", cmAlarmNodes.getComponentname() != null
                                ? cmAlarmNodes.getComponentname() : "")
                                    .replace("[datanode-name]", cmAlarmNodes.getDatanodename() != null
                                    ? cmAlarmNodes.getDatanodename() : "")
                                    .replace("[node-HostName]", cmAlarmNodes.getNodeHostName() != null
                                    ? cmAlarmNodes.getNodeHostName() : "")
                                    .replace("[node-HostIp]", cmAlarmNodes.getNodeHostIp() != null
                                    ? cmAlarmNodes.getNodeHostIp() : "");
                            }
                        } else if (alarmInfo.getAlarm_type().equals("DN")
                            && alarmInfo.getAlarm_content().split(",").length > 3) {
                            DnAlarmNodes dnAlarmNodes = JSONUtil.toBean(JSONUtil.toJsonStr(
                                alarmInfo.getAlarm_content().replace("'", "\"").replaceAll("-(?=[^\"]*\"\\s*:)", "")),
                                DnAlarmNodes.class);
                            if (dnAlarmNodes != null) {
                                // Peer hosts are matched as whole names in the same way as CM host
                                // names.
                                if (StringUtils.isNotBlank(dnAlarmNodes.getPeerhost())
                                    && !(" " + dnHostNames).contains(" " + dnAlarmNodes.getPeerhost() + " ")) {
                                    dnHostNames = dnHostNames + dnAlarmNodes.getPeerhost() + " ";
                                }
                                alarmMeans = alarmMeans.replace("[component-name]", dnAlarmNodes.getComponentname() != null
                                ? dnAlarmNodes.getComponentname() : "")
                                    .replace("[datanode-name]", dnAlarmNodes.getDatanodename() != null
                                    ? dnAlarmNodes.getDatanodename() : "")
                                    .replace("[instance-name]", dnAlarmNodes.getInstancename() != null
                                    ? dnAlarmNodes.getInstancename() : "")
                                    .replace("[file-name]", dnAlarmNodes.getFilename() != null
                                    ? dnAlarmNodes.getFilename() : "")
                                    .replace("[space-name]", dnAlarmNodes.getSpacename() != null
                                    ? dnAlarmNodes.getSpacename() : "")
                                    .replace("[page-type]", dnAlarmNodes.getPagetype() != null
                                    ? dnAlarmNodes.getPagetype() : "")
                                    .replace("[process]", dnAlarmNodes.getProcess() != null
                                    ? dnAlarmNodes.getProcess() : "")
                                    .replace("[host]", dnAlarmNodes.getPeerhost() != null
                                    ? dnAlarmNodes.getPeerhost() : "")
                                    .replace("[port]", dnAlarmNodes.getPeerport() != null
                                    ? dnAlarmNodes.getPeerport() : "")
                                    .replace("[database-role]", dnAlarmNodes.getDatabaserole() != null
                                    ? dnAlarmNodes.getDatabaserole() : "")
                                    .replace("[tablespace-name]", dnAlarmNodes.getTablespacename() != null
                                        ? dnAlarmNodes.getTablespacename() : "")
                                    .replace("[threshold]", dnAlarmNodes.getAlarmthreshold() != null
                                        ? dnAlarmNodes.getAlarmthreshold() : "")
                                    .replace("[session-id]", dnAlarmNodes.getSessionid() != null
                                        ? dnAlarmNodes.getSessionid() : "")
                                    .replace("[max_sessions]", dnAlarmNodes.getMaxsessions() != null
                                        ? dnAlarmNodes.getMaxsessions() : "")
                                    .replace("[node-name]", dnAlarmNodes.getNodename() != null
                                        ? dnAlarmNodes.getNodename() : "")
                                    .replace("[ip]", dnAlarmNodes.getIp() != null ? dnAlarmNodes.getIp() : "")
                                    .replace("[job-id]", dnAlarmNodes.getJobid() != null
                                        ? dnAlarmNodes.getJobid() : "")
                                    .replace("[err-msg]", dnAlarmNodes.getErrormessage() != null
                                        ? dnAlarmNodes.getErrormessage() : "");
                            }
                        } else if (alarmInfo.getAlarm_type().equals("ETCD")) {
                            // For ETCD and OM alarms the content is not parsed, and only the
                            // reporting server is recorded.
                            if (!(" " + etcdHostNames).contains(" " + alarmInfo.getAlarm_server() + " ")) {
                                etcdHostNames = etcdHostNames + alarmInfo.getAlarm_server() + " ";
                            }
                        } else if (alarmInfo.getAlarm_type().equals("OM")) {
                            if (!(" " + omHostNames).contains(" " + alarmInfo.getAlarm_server() + " ")) {
                                omHostNames = omHostNames + alarmInfo.getAlarm_server() + " ";
                            }
                        } else if (StringUtils.isNotBlank(alarmInfo.getAlarm_server())
                            && !(" " + logicHostNames).contains(" " + alarmInfo.getAlarm_server() + " ")) {
                            logicHostNames = logicHostNames + alarmInfo.getAlarm_server() + " ";
                        }
                    }
                    stringBuilder.append("告警含义: " + alarmMeans + BR_STR);
                    stringBuilder.append("告警上报原理: " + tempDescList.get(0).getAlarmPrinciple() + BR_STR);
                    stringBuilder.append("告警处理: " + tempDescList.get(0).getAlarmHandle() + BR_STR);
                    totalSb.append(stringBuilder);
                }
                // Remembers the id of the last counted alarm, so the next matching alarm either
                // extends this run or closes it.
                alarmId = tempDescList.get(0).getAlarmId();
            }
        }
        // Closes the final run. Without this step the last block would have no count line.
        if (totalSb.length() > 0) {
            totalSb.append("出现次数: " + repeatTimes + BR_STR);
        }
        return totalSb;
    }

    /**
     * Collects every dotted IPv4 substring of the key, in order, with each octet limited to 0–255.
     * Surrounding text, such as a trailing port, is ignored. A key with no such substring yields
     * an empty list.
     */
    private List<String> getIpAddresses(String hostInfoStr) {
        List<String> ipList = new ArrayList<>();
        String ruleStr = "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))";
        final Pattern IP_PATTERN = Pattern.compile(ruleStr, Pattern.DOTALL);
        Matcher dateMatcher = IP_PATTERN.matcher(hostInfoStr);
        while (dateMatcher.find()) {
            ipList.add(dateMatcher.group());
        }
        return ipList;
    }

    /**
     * Status alerts are turned into mail entries by WarnMailService, one list per key.
     */
    public void processGsOmStatusByAlerts(String subjectStr, String groupStatus,
                                          Map<String, List<GsOmStatusInfo>> gsOmMap) {
        if (CollectionUtils.isEmpty(gsOmMap)) {
            return;
        }
        String gsOmSubject = StringUtils.isEmpty(subjectStr) ?
            DEFAULT_GSOM_SUBJECT :
            subjectStr;
        gsOmMap.forEach((k, v) -> {
            List<AlertMailInfo> mailInfoList = warnMailService.analyzeGsOmStatus(k, v);
            if (MonitorConstants.RESOLVED.equals(groupStatus)) {
                // The resolved list variant always overwrites the subject, whereas the firing
                // variant keeps any subject that WarnMailService already set.
                this.putAlertResolvedMailIntoQueue(DEFAULT_GSOM_RESOLVED_SUBJECT, mailInfoList);
            } else {
                this.putAlertMailIntoQueue(gsOmSubject, mailInfoList);
            }
        });
    }

    /**
     * Works like processAlarmInfoByAlerts, except that WarnMailService renders the check results
     * into one content string per key, and no search is made.
     */
    public void processGsCheckByAlerts(String subjectStr, String groupStatus, Map<String,
        List<GsCheckInfo>> gsCheckMap) {
        if (CollectionUtils.isEmpty(gsCheckMap)) {
            return;
        }
        String gsCheckSubject = StringUtils.isEmpty(subjectStr) ?
            DEFAULT_GSCHECK_SUBJECT :
            subjectStr;
        gsCheckMap.forEach((k, v) -> {
            String content = warnMailService.analyzeGsCheck(k, v);
            if (MonitorConstants.RESOLVED.equals(groupStatus)) {
                this.putAlertResolvedMailIntoQueue(DEFAULT_GSCHECK_RESOLVED_SUBJECT, content, k);
            } else {
                this.putAlertMailIntoQueue(gsCheckSubject, content, k);
            }
        });
    }

    /**
     * Works like processGsOmStatusByAlerts, but renders SQL check results, with the SQL default
     * subjects.
     */
    public void processGsSqlCheckByAlerts(String subjectStr, String groupStatus,
                                          Map<String, List<GsCheckInfo>> gsCheckMap) {
        if (CollectionUtils.isEmpty(gsCheckMap)) {
            return;
        }
        String gsCheckSubject = StringUtils.isEmpty(subjectStr) ?
            DEFAULT_GSSQL_SUBJECT :
            subjectStr;
        gsCheckMap.forEach((k, v) -> {
            List<AlertMailInfo> mailInfoList = warnMailService.analyzeGsSqlCheck(k, v);
            if (MonitorConstants.RESOLVED.equals(groupStatus)) {
                putAlertResolvedMailIntoQueue(DEFAULT_GSSQL_RESOLVED_SUBJECT, mailInfoList);
            } else {
                this.putAlertMailIntoQueue(gsCheckSubject, mailInfoList);
            }
        });
    }

    /**
     * The list goes to the queues unchanged, except for subjects. Firing entries get the common
     * subject only where none is set, and resolved entries always get the common resolved subject.
     */
    public void processDefaultAlertByAlerts(String groupStatus, List<AlertMailInfo> alertList) {
        if (MonitorConstants.RESOLVED.equals(groupStatus)) {
            this.putAlertResolvedMailIntoQueue(DEFAULT_COMMON_RESOLVED_SUBJECT, alertList);
        } else {
            this.putAlertMailIntoQueue(DEFAULT_COMMON_SUBJECT, alertList);
        }
    }

    /**
     * The group key is stored as the database IP-and-port field of the mail entry.
     */
    private AlertMailInfo buildAlertMailInfo(String subject, String content, String ipAndPortStr) {
        AlertMailInfo alertMailInfo = new AlertMailInfo();
        alertMailInfo.setDbIpAndPort(ipAndPortStr);
        alertMailInfo.setAlertSubject(subject);
        alertMailInfo.setAlertContent(content);
        return alertMailInfo;
    }

    /**
     * Blank content is dropped, so a key whose rendering produced nothing adds no entry to the
     * firing list.
     */
    public void putAlertMailIntoQueue(String subject, String content, String ipAndPortStr) {
        if (StringUtils.isBlank(content)) {
            return;
        }
        AlertMailInfo alertMailInfo = this.buildAlertMailInfo(subject, content, ipAndPortStr);
        redisUtil.lSet(MonitorConstants.REDIS_KEY_MAIL_LIST_KEY, alertMailInfo, DEFAULT_CACHE_EXPIRE_SECONDS);
    }

    /**
     * Entries that already have a subject keep it; the given subject only fills empty ones. Each
     * entry is pushed separately to the firing list.
     */
    public void putAlertMailIntoQueue(String subject, List<AlertMailInfo> mailInfoList) {
        if (CollectionUtils.isEmpty(mailInfoList)) {
            return;
        }
        for (AlertMailInfo alertMailInfo : mailInfoList) {
            if (StringUtils.isEmpty(alertMailInfo.getAlertSubject())) {
                alertMailInfo.setAlertSubject(subject);
            }
            redisUtil.lSet(MonitorConstants.REDIS_KEY_MAIL_LIST_KEY, alertMailInfo, DEFAULT_CACHE_EXPIRE_SECONDS);
        }
    }

    /**
     * Overwrites every entry's subject and pushes each entry to the resolved list, which is a
     * separate key from the firing list.
     */
    public void putAlertResolvedMailIntoQueue(String subject, List<AlertMailInfo> mailInfoList) {
        if (CollectionUtils.isEmpty(mailInfoList)) {
            return;
        }
        for (AlertMailInfo alertMailInfo : mailInfoList) {
            alertMailInfo.setAlertSubject(subject);
            redisUtil.lSet(MonitorConstants.REDIS_KEY_RESOLVED_MAIL_LIST_KEY, alertMailInfo, DEFAULT_CACHE_EXPIRE_SECONDS);
        }
    }

    /**
     * Blank content is dropped here, as in the alert variant with a content string.
     */
    public void putAlertResolvedMailIntoQueue(String subject, String content, String ipAndPortStr) {
        if (StringUtils.isBlank(content)) {
            return;
        }
        AlertMailInfo alertMailInfo = this.buildAlertMailInfo(subject, content, ipAndPortStr);
        redisUtil.lSet(MonitorConstants.REDIS_KEY_RESOLVED_MAIL_LIST_KEY, alertMailInfo, DEFAULT_CACHE_EXPIRE_SECONDS);
    }

    /**
     * The sending itself is delegated to WarnMailService.sendOutAlertMail. The put methods above
     * only add entries to the Redis lists.
     */
    public void checkAlertMailQueueAndSendMail() {
        warnMailService.sendOutAlertMail();
    }

}
