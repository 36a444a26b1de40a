/*
 * Specialises the command job for the gs_check tool. Each subclass names a scene, and the job runs
 * gs_check -e <scene> with optional items and a local-only flag. When node roles are known, it
 * runs only on the primary node. Output lines that look like JSON check records become
 * GsCheckDTOs; each is registered as gauges through MetricsRegistryService, and the raw lines are
 * posted to the server. A non-OK status line instead triggers the base class's exception report.
 * Connection-count and tablespace-usage items also produce per-instance gauges from their nested
 * data.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.json.JSONObject;

import com.huawei.hpc.common.util.ConvertUtil;
import com.huawei.hpc.common.util.FormatUtil;
import com.huawei.hpc.common.util.JsonUtil;
import com.huawei.hpc.common.util.RestUtil;
import com.huawei.hpc.monitor.agent.config.AgentConfig;
import com.huawei.hpc.monitor.agent.config.ApplicationContextHelper;
import com.huawei.hpc.monitor.agent.config.Constants;
import com.huawei.hpc.monitor.agent.service.MetricsRegistryService;
import com.huawei.hpc.monitor.entity.gscheck.GsCheckDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 飞检抽象类。
 *
 */
public abstract class AbstractGsCheckJob extends AbstractCmdJob {
    private static final Logger log = LoggerFactory.getLogger(AbstractGsCheckJob.class);

    /**
     * Returned by cmd(), so the base run() also takes the local gs_check logging branch for every
     * subclass.
     */
    protected static final String GS_CHECK = "gs_check";

    protected static final String SCENE_OS = "os";

    protected static final String SCENE_CLUSTER = "cluster";

    protected static final String SCENE_INSTSTATUS = "instStatus";

    protected static final String SCENE_DBSTATUS = "dbStatus";

    protected static final String SCENE_DBINST = "dbInst";

    protected static final String SCENE_PERIOD = "period";

    protected static final String ITEM_CHECK_TABLESPACE = "CheckTablespaceUsage";

    protected static final String ITEM_CHECK_CONN_COUNT = "CheckConnCount";

    /**
     * Every check item's status gauge is registered under this name, and removeMeter removes
     * meters by this name.
     */
    protected static final String GS_CHECK_METER_NAME = "gauss_db_gs_check_status";

    private RestUtil restUtil = ApplicationContextHelper.getBean(RestUtil.class);

    private AgentConfig agentConfig = ApplicationContextHelper.getBean(AgentConfig.class);

    /**
     * When true, "-L" is appended to the command.
     */
    private boolean isOnlyCheckLocal = false;
    /**
     * When non-empty, the items are passed comma-joined after "-i".
     */
    private List<String> items;

    @Override
    public String cmd() {
        return GS_CHECK;
    }

    @Override
    public String getJobName() {
        // Example: scene "os" gives "gsCheckOs".
        return "gsCheck" + StringUtils.capitalize(getSceneName());
    }

    protected abstract String getSceneName();

    /**
     * job执行命令
     *
     * @return List<String> 执行结果
     */
    @Override
    protected List<String> executeCmd() {
        // Skips only when a role map exists and this host is not primary; with an empty map every
        // node runs the check. Returning null makes run() skip parsing.
        if (!CollectionUtils.isEmpty(agentConfig.getDbRoleMap()) && !this.isPrimaryDBNode()) {
            log.info("Not primary DB node, skip gs_check!");
            return null;
        }
        List<String> cmdStrList = constructCmdStrList();
        return executeCmd(cmdStrList);
    }

    /**
     * 飞检命令事件
     * {"item":"interrupt_trans","description":"do interrupt after trans end when query plan built failedERROR:has rollback.GS-00908 Can not get interrupt lw lock.","threshold":"no interruption","suggestion":"Check Reason","category":"","error_msg":"GS-00908 Can not get interrupt lw lock.","data":"no interruption","result":"NOT_OK"}
     */
    @Override
    protected List<GsCheckDTO> parseResult(List<String> cmdResult) {
        List<GsCheckDTO> gsCheckDtoList = new ArrayList<>();
        List<String> postResultList = new ArrayList<>();
        // Only the lines after the status line are parsed; index 0 holds the status.
        if (cmdResult.get(0).startsWith(Constants.CMD_RESULT_OK)) {
            for (int i = 1; i < cmdResult.size(); i++) {
                // 过滤噪音log，只对飞检结果解析：
                if (cmdResult.get(i).trim().startsWith("{") && cmdResult.get(i).contains("item")) {
                    postResultList.add(cmdResult.get(i));
                    @SuppressWarnings("unchecked")
                    Map<String, String> dtoMap = JsonUtil.toObject(cmdResult.get(i), Map.class);
                    GsCheckDTO gsCheckDto = new GsCheckDTO();
                    gsCheckDto.setSceneName(getSceneName());
                    gsCheckDto.setErrorMsg(JsonUtil.toJson(dtoMap.get("error_msg")));
                    gsCheckDto.setItemName(dtoMap.get("item"));
                    gsCheckDto.setDescription(dtoMap.get("description"));
                    gsCheckDto.setData(JsonUtil.toJson(dtoMap.get("data")));
                    gsCheckDto.setResult(dtoMap.get("result"));
                    gsCheckDtoList.add(gsCheckDto);

                    try {
                        // A registration failure for one record is logged and does not stop the
                        // remaining lines or the post.
                        registerCheckResult(gsCheckDto);
                    } catch (Exception e) {
                        log.error("An error occurs while register gscheck result.", e);
                    }
                }
            }
            // Only the matched JSON lines are posted; nothing is sent when no line matched.
            this.postResultToServer(postResultList);
        } else {
            // Any non-OK status (400, 500 or a non-zero exit) is reported as an exception, and the
            // returned list stays empty.
            this.postExceptionResultToServer(cmdResult);
        }
        return gsCheckDtoList;
    }

    /**
     * Example: scene "os", items ["A","B"] and local on give
     * ["gs_check","-e","os","-i","A,B","-L"].
     */
    private List<String> constructCmdStrList() {
        List<String> cmdStrList = new ArrayList<>();
        cmdStrList.add(cmd());
        if (StringUtils.isEmpty(cmdStrList)) {
            return Collections.emptyList();
        }
        cmdStrList.add("-e");
        cmdStrList.add(getSceneName());
        if (!CollectionUtils.isEmpty(getItems())) {
            cmdStrList.add("-i");
            cmdStrList.add(StringUtils.collectionToCommaDelimitedString(getItems()));
        }
        if (isOnlyCheckLocal()) {
            cmdStrList.add("-L");
        }
        return cmdStrList;
    }

    public boolean isOnlyCheckLocal() {
        return isOnlyCheckLocal;
    }

    public void setOnlyCheckLocal(boolean isOnlyCheckLocal) {
        this.isOnlyCheckLocal = isOnlyCheckLocal;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public List<String> getItems() {
        return items;
    }

    @Override
    public void removeMeter() {
        MetricsRegistryService regService = ApplicationContextHelper.getBean(MetricsRegistryService.class);
        regService.removeMeterByName(GS_CHECK_METER_NAME);
    }

    /**
     * analysis飞检结果并注册到指标中。
     * @param gsCheckDto 待解析飞检结果
     */
    protected void registerCheckResult(GsCheckDTO gsCheckDto) {
        MetricsRegistryService regService = ApplicationContextHelper.getBean(MetricsRegistryService.class);
        // An excluded item only has its existing series for this item and cluster address removed,
        // and no gauge is set.
        if (agentConfig.getExcludeGsCheckItems() != null && agentConfig.getExcludeGsCheckItems().contains(
                gsCheckDto.getItemName())) {
            regService.removeMeterByNameAndUniKey(GS_CHECK_METER_NAME, "itemName", gsCheckDto.getItemName(),
                    "DbIpAndPort", agentConfig.getCurrentDbClusterInfo());
            return;
        }
        // gsCheckMap becomes the status gauge's tags, and checkItemMap, without time and data, is
        // the base tag set for the per-instance gauges.
        Map<String, Object> gsCheckMap = ConvertUtil.objectToMap(gsCheckDto);
        Map<String, Object> checkItemMap = new HashMap<>();
        checkItemMap.putAll(gsCheckMap);
        checkItemMap.remove("time");

        @SuppressWarnings("unchecked")
        Map<String, Object> dataMap = JsonUtil.toObject((String) checkItemMap.remove("data"), Map.class);
        // The data tag is replaced with fixed text, and result and errorMsg are dropped, so the
        // status gauge's tags do not change with the check outcome.
        gsCheckMap.put("data", "GAUSSDB Gs Check");
        gsCheckMap.remove("result");
        gsCheckMap.remove("errorMsg");
        // The gauge value is 1 for an OK result and 0 otherwise.
        regService.gauge(GS_CHECK_METER_NAME, gsCheckMap, getValueByResult(gsCheckDto.getResult()));
        if (ITEM_CHECK_CONN_COUNT.equals(gsCheckDto.getItemName())) {
            if (!CollectionUtils.isEmpty(dataMap)) {
                dataMap.forEach((key, val) -> {
                    // 每个节点都注册一个指标
                    checkItemMap.remove("errorMsg");
                    checkItemMap.remove("result");
                    // checkItemMap is shared across iterations, so each gaugeItem call sees the
                    // current instance in dbinstance.
                    checkItemMap.put("dbinstance", key);

                    double connCount = 0;
                    double connUsage = 0;
                    Map<String, Object> connUsageTagMap = new HashMap<>();
                    connUsageTagMap.putAll(checkItemMap);
                    connUsageTagMap.remove("errorMsg");
                    connUsageTagMap.put("description",
                            "The current number of connections accounts for percentage(%) of the max number of connections.");
                    if (val instanceof Map) {
                        // "connections count" and "max_connections" are read from each instance's
                        // map; a non-map value registers 0 for both gauges.
                        connCount = Double.parseDouble(((Map<?, ?>) val).get("connections count").toString());
                        connUsage = FormatUtil.getPercentNumber(connCount,
                                Double.parseDouble(((Map<?, ?>) val).get("max_connections").toString()), 2);
                    }

                    regService.gaugeItem(Constants.METRICS_GS_CHECK_CONN_COUNT_METER_NAME, checkItemMap, connCount);
                    regService.gaugeItem(Constants.METRICS_GS_CHECK_CONN_USAGE_METER_NAME, connUsageTagMap, connUsage);
                });
            }
        } else if (ITEM_CHECK_TABLESPACE.equals(gsCheckDto.getItemName())) {
            // The data map has instance keys, then tablespace names, then fields including USAGE.
            dataMap.forEach((key, val) -> {
                // 每个节点都注册一个指标
                checkItemMap.put("dbinstance", key);
                if (val instanceof Map) {
                    Map<String, Object> dbInstTableSpaceMap = (Map<String, Object>) val;
                    dbInstTableSpaceMap.forEach((innerK, innerV) -> {
                        // tablespace_name is overwritten for each entry on the same shared tag
                        // map.
                        checkItemMap.put("tablespace_name", innerK);
                        // checkItemMap里面存了gs_check检查结果，这里set指标值，不用再保存gs_check的结果，删除result。
                        checkItemMap.remove("result");
                        String usageStr = null;
                        if (innerV instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> innerMap = (Map<String, Object>) innerV;
                            checkItemMap.remove("errorMsg");
                            // An absent USAGE leaves usageStr null, which getDoubleValue turns
                            // into 0.
                            usageStr = (String) innerMap.get("USAGE");
                            log.info("CheckTablespaceUsage::{}, value: {}", checkItemMap, getDoubleValue(usageStr));
                        }
                        regService.gaugeItem(Constants.METRICS_GS_CHECK_TABLESPACE_USAGE_METER_NAME, checkItemMap,
                                getDoubleValue(usageStr));
                    });
                }
            });
        }
    }

    protected double getDoubleValue(String resultStr) {
        double d = 0;
        if (!StringUtils.isEmpty(resultStr)) {
            // Example: "85.5%" gives 85.5; "abc" is logged and gives 0, and so does null or empty
            // input.
            String valStr = resultStr.replace("%", "").trim();
            try {
                d = Double.valueOf(valStr);
            } catch (NumberFormatException e) {
                log.error("An error occurs while converting string [{}] to double.", resultStr);
                d = 0;
            }
        }
        return d;
    }

    protected int getValueByResult(String resultStr) {
        int resultVal = 0;
        // Case-insensitive: "ok" gives 1 and "NOT_OK" gives 0.
        if (!StringUtils.isEmpty(resultStr) && "OK".equalsIgnoreCase(resultStr)) {
            resultVal = 1;
        }
        return resultVal;
    }

    /**
     * 获取列表字符串
     *
     * @param dataMap 待解析数据
     * @return 列表字符串
     */
    private String getNodeListFromDataMap(Map<String, Object> dataMap) {
        if (!CollectionUtils.isEmpty(dataMap)) {
            // Keys are sorted before joining, so {b, a} gives "a,b"; an empty or null map gives
            // null.
            return StringUtils.arrayToCommaDelimitedString(dataMap.keySet().stream().sorted().toArray());
        }
        return null;
    }

    /**
     * 通过restful方式，发送结果到服务端
     * @param result 待发送的结果
     */
    private void postResultToServer(List<String> result) {
        log.info("---Stat to postResultToServer--jobName:{}, result:{}, isPrimaryNode:{}", this.getJobName(), result,
                this.isPrimaryDBNode());
        // Returns without posting when no check record was found.
        if (CollectionUtil.isEmpty(result)) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("monitorFloatIp", this.getCurrentDbIpAndPort());
            // Unlike the exception report, monitorType is the fixed "gsCheck", and the scene name
            // is sent separately.
            jsonObj.put("monitorType", "gsCheck");
            jsonObj.put("monitorSceneName", this.getSceneName());
            jsonObj.put("monitorResult", result);

            String respStr = restUtil.post(agentConfig.getServerUrl() + "/api/v1/collect", jsonObj);
            log.info("The {} result of postResultToServer: {}", this.getJobName(), respStr);
        } catch (Exception e) {
            log.error("An error occurs while post data to server.", e);
        }
    }
}
