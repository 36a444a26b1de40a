/*
 * Runs the "cm ctl query" command, turns its text output into an OmStatusDTO, publishes gauges
 * from it and posts it to the server. The first output line is the status message; only when it
 * starts with the OK marker are the later lines sorted, by the keys they contain, into AZ,
 * instance, host, float-IP or cluster summary entries. registerMeter then turns each entry into a
 * gauge whose tags are the entry's other fields and whose value is 1 for ONLINE or Normal and 0
 * otherwise. A mock status held in AgentConfig can rewrite lines before parsing, and it is cleared
 * after each successful run.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import cn.hutool.json.JSONObject;

import com.huawei.hpc.common.om.AzStatus;
import com.huawei.hpc.common.om.ClusterStatus;
import com.huawei.hpc.common.om.FloatIp;
import com.huawei.hpc.common.om.HostStatus;
import com.huawei.hpc.common.om.InstanceStatus;
import com.huawei.hpc.common.om.OmStatusDTO;
import com.huawei.hpc.common.util.ConvertUtil;
import com.huawei.hpc.common.util.RestUtil;
import com.huawei.hpc.monitor.agent.config.AgentConfig;
import com.huawei.hpc.monitor.agent.config.ApplicationContextHelper;
import com.huawei.hpc.monitor.agent.config.Constants;
import com.huawei.hpc.monitor.agent.service.MetricsRegistryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component(Constants.JOB_GSOM_STATUS)
public class GsOmStatusJobImpl extends AbstractCmdJob {
    private static final Logger log = LoggerFactory.getLogger(GsOmStatusJobImpl.class);
    /**
     * Every key that can appear on an instance line. findVal ends a value at the nearest later one
     * of these keys, so a value runs up to the next key.
     */
    private static final String[] INST_KEY_ARR =
            {"INSTANCE", "ROLE", "STATUS", "HOST", "ID", "PORT", "DataDir"};

    /**
     * Fetched from the application context when the object is built, unlike regService, which is
     * field-injected.
     */
    private RestUtil restUtil = ApplicationContextHelper.getBean(RestUtil.class);

    private AgentConfig agentConfig = ApplicationContextHelper.getBean(AgentConfig.class);

    @Autowired
    private MetricsRegistryService regService;

    @Override
    public String getJobName() {
        return Constants.JOB_GSOM_STATUS;
    }

    @Override
    public String cmd() {
        return "cm";
    }

    /**
     * Builds the arguments "cm", "ctl", "query" and hands them to the inherited list-based
     * executeCmd.
     */
    @Override
    protected List<String> executeCmd() {
        List<String> cmdStrList = new ArrayList<>();
        cmdStrList.add(cmd());
        cmdStrList.add("ctl");
        cmdStrList.add("query");
        return executeCmd(cmdStrList);
    }

    @Override
    protected OmStatusDTO parseResult(List<String> cmdResult) {
        //获取结果之后进行后续的处理
        log.info("==================cmdOmStatusResult: ==================" + cmdResult);
        OmStatusDTO statusDto = new OmStatusDTO();
        // Index 0 is the status message, so an empty result list throws IndexOutOfBoundsException
        // here.
        statusDto.setMessage(cmdResult.get(0));
        List<String> originalLines = new ArrayList<>();
        statusDto.setOriginalLines(originalLines);
        // On any other message, only the raw result is posted as an exception and no gauges are
        // registered. The returned DTO then holds just the message and an empty list of original
        // lines.
        if (statusDto.getMessage().startsWith(Constants.CMD_RESULT_OK)) {
            // update agent host info from the query result
            agentConfig.refreshHostInfo(cmdResult);

            ClusterStatus clusterStatus = new ClusterStatus();
            statusDto.setClusterStatus(clusterStatus);

            // Starts at 1 to skip the message line. Each line passes through the mock replacement
            // first, so both the stored original lines and the parsed values show the mocked
            // status. Lines starting with "--" are kept as original lines but not parsed.
            for (int i = 1; i < cmdResult.size(); i++) {
                String lineStr = testReplaceTheStatusFromMockValue(cmdResult.get(i));
                originalLines.add(lineStr);
                if (lineStr.startsWith("--")) {
                    continue;
                }
                // Spaces around each colon are collapsed before splitting on whitespace. For
                // example, "AZ : az1   STATUS : ONLINE" becomes "AZ:az1 STATUS:ONLINE", which
                // yields the tokens "AZ:az1" and "STATUS:ONLINE". Tokens with no colon or with
                // more than one colon are dropped at the check below.
                String[] kvArr = lineStr.replaceAll("[^\\S]*:[^\\S]*", ":").split("\\s+");//\\s+代表一个或多个空格，包括空格、换行、制表符
                Map<String, String> kvMap = new HashMap<>();
                for (int ix = 0; ix < kvArr.length; ix++) {
                    String[] kvPair = StringUtils.split(kvArr[ix], ":");
                    if (kvPair != null && kvPair.length == 2) {
                        kvMap.put(kvPair[0], kvPair[1]);
                    }
                }
                log.info("kvMap:{}", kvMap);

                // The order of the branches decides the type. A line containing "Priority" is an
                // AZ line even if it also holds INSTANCE or IP. Instance lines are tested before
                // host lines because they also contain STATUS and HOST.
                if (lineStr.contains("Priority")) {
                    AzStatus azStatus = new AzStatus();
                    azStatus.setAz(kvMap.get("AZ"));
                    azStatus.setPriority(kvMap.get("Priority"));
                    azStatus.setStatus(kvMap.get("STATUS"));
                    azStatus.setRegion(kvMap.get("REGION"));
                    statusDto.addAzStatus(azStatus);
                } else if (lineStr.contains("INSTANCE")) {
                    InstanceStatus instanceStatus = new InstanceStatus();
                    // findVal keeps everything between a key's colon and the next known key, so a
                    // value that contains spaces stays whole where kvMap would split it.
                    instanceStatus.setInstanceName(findVal("INSTANCE", lineStr, INST_KEY_ARR));
                    instanceStatus.setRole(findVal("ROLE", lineStr, INST_KEY_ARR));
                    instanceStatus.setSTATUS(findVal("STATUS", lineStr, INST_KEY_ARR));
                    instanceStatus.setHost(findVal("HOST", lineStr, INST_KEY_ARR));
                    String idStr = findVal("ID", lineStr, INST_KEY_ARR);
                    // A missing or empty id or port becomes null. A non-numeric one makes
                    // Integer.valueOf throw NumberFormatException, which ends the whole parse.
                    instanceStatus.setInstanceId(StringUtils.isEmpty(idStr) ? null : Integer.valueOf(idStr));
                    String portStr = findVal("PORT", lineStr, INST_KEY_ARR);
                    instanceStatus.setPort(StringUtils.isEmpty(portStr) ? null : Integer.valueOf(portStr));
                    instanceStatus.setDataDir(findVal("DataDir", lineStr, INST_KEY_ARR));
                    instanceStatus.setInstanceType(getInstanceType(instanceStatus.getInstanceName()));
                    log.info("instanceStatus:{}", instanceStatus);
                    statusDto.addInstanceStatus(instanceStatus);
                } else if (kvMap.containsKey("IP") && lineStr.contains("STATUS")) {
                    HostStatus hostStatus = new HostStatus();
                    hostStatus.setAz(kvMap.get("AZ"));
                    hostStatus.setHost(kvMap.get("HOST"));
                    hostStatus.setStatus(kvMap.get("STATUS"));
                    hostStatus.setIp(kvMap.get("IP"));
                    statusDto.addHostStatus(hostStatus);
                } else if (lineStr.contains(Constants.FLOAT_IP_STR_KEY)) {
                    FloatIp floatIp = new FloatIp();
                    floatIp.setFloatIp(kvMap.get(Constants.FLOAT_IP_STR_KEY));
                    floatIp.setManageFloatIp(kvMap.get("ManageFloatIP"));
                    floatIp.setHost(kvMap.get("HOST"));
                    // 浮动ip所在节点是dbxxx的形式
                    kvMap.forEach((k, v) -> {
                        if (k.startsWith("DB")) {
                            floatIp.setNodeLabel(k);
                            floatIp.setNodeValue(v);
                        }
                    });
                    // Only one float IP is held; a later float-IP line replaces an earlier one.
                    statusDto.setFloatIp(floatIp);
                } else { //cluster的一些统计信息
                    // Any line that matches no branch is fed here, and setClusterStatusInfo copies
                    // only the summary keys it finds, so other lines change nothing.
                    setClusterStatusInfo(kvMap, statusDto);
                }
            }
            // Gauges are registered before posting, and the mock is cleared last, so a mock value
            // affects exactly one successful run.
            registerMeter(statusDto);

            postResultToServer(statusDto); // 发送结果数据到数据中心（Server）
            agentConfig.setMockExceptionOmStatus(null);//执行完成之后将mockvalue置为null
        } else {
            postExceptionResultToServer(cmdResult);
        }
        return statusDto;
    }

    /**
     * 更新查询语句的返回结果统计信息
     */
    private void setClusterStatusInfo(Map<String, String> kvMap, OmStatusDTO statusDto) {
        // Keys must match the kvMap tokens exactly. If several lines carry the same key, the last
        // one processed wins.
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
            // "Yes" or "true" in any case gives true. Every other text gives false.
            statusDto.getClusterStatus().setBalanced("yes".equalsIgnoreCase(balanced) || Boolean.parseBoolean(balanced));
        }

    }

    @Override
    public void removeMeter() {
        regService.removeMeterByName(Constants.METRICS_GS_OM_HOST_STATUS_METER_NAME);
        regService.removeMeterByName(Constants.METRICS_GS_OM_CLUSTER_STATUS_METER_NAME);
        // Instance gauges are named by their instance type, see registerInstanceStatus.
        for (String type : new String[] {"cluster_manager", "etcd", "db_in_group", "default", null}) {
            // For the null entry the concatenation gives the "_null" suffix, which is the name
            // used when getInstanceType finds no known prefix.
            regService.removeMeterByName(Constants.METRICS_GS_OM_INSTANCE_STATUS_METER_NAME + "_" + type);
        }
        regService.removeMeterByName(Constants.METRICS_GS_OM_AZ_STATUS_METER_NAME);
        regService.removeMeterByName(Constants.METRICS_GS_OM_FLOAT_IP_METER_NAME);
    }

    /**
     * Returns true only when the DTO is non-null and its message starts with the OK marker.
     * Otherwise it registers nothing.
     */
    protected boolean registerMeter(OmStatusDTO statusDto) {
        boolean result = false;
        if (statusDto != null && statusDto.getMessage().startsWith(Constants.CMD_RESULT_OK)) {
            registerClusterStatus(statusDto.getClusterStatus());
            registerInstanceStatus(statusDto.getInstanceStatusList());
            registerHostStatus(statusDto.getHostStatusList());
            registerAzStatus(statusDto.getAzStatusList());
            registerFloatIp(statusDto.getFloatIp());
            result = true;
        }
        return result;
    }

    private void registerClusterStatus(ClusterStatus clusterStatus) {
        // A cluster gauge exists only once a cluster_state value was parsed. The state fields are
        // removed from the tags, in both spellings, because the state is carried by the gauge
        // value.
        if (clusterStatus != null && !StringUtils.isEmpty(clusterStatus.getClusterState())) {
            Map<String, Object> clusterStatusMap = ConvertUtil.objectToMap(clusterStatus);
            clusterStatusMap.remove("cluster_state");
            clusterStatusMap.remove("clusterState");
            clusterStatusMap.remove("az_state");
            clusterStatusMap.remove("balanced");
            regService.gauge(Constants.METRICS_GS_OM_CLUSTER_STATUS_METER_NAME, clusterStatusMap, getValueByStatus(clusterStatus.getClusterState()));
        }
    }

    private void registerInstanceStatus(List<InstanceStatus> instanceStatusList) {
        instanceStatusList.forEach(item -> {
            if (item != null && !StringUtils.isEmpty(item.getInstanceName())) {
                Map<String, Object> instanceStatusMap = ConvertUtil.objectToMap(item);
                instanceStatusMap.remove("STATUS");
                instanceStatusMap.remove("status");
                instanceStatusMap.remove("ID");
                instanceStatusMap.remove("instanceId");
                instanceStatusMap.remove("ROLE");
                // The gauge name ends with the instance type; for example, an instance named "CM1"
                // goes to the "_cluster_manager" gauge. Status, id and role are left out of the
                // tags, so these do not split the series.
                regService.gauge(Constants.METRICS_GS_OM_INSTANCE_STATUS_METER_NAME + "_" + item.getInstanceType(), instanceStatusMap, getValueByStatus(item.getSTATUS()));
            }
        });
    }

    private void registerHostStatus(List<HostStatus> hostStatusList) {
        hostStatusList.forEach(item -> {
            // A host is registered only when it has an IP.
            if (item != null && !StringUtils.isEmpty(item.getIp())) {
                Map<String, Object> hostStatusMap = ConvertUtil.objectToMap(item);
                hostStatusMap.remove("STATUS");
                hostStatusMap.remove("status");
                regService.gauge(Constants.METRICS_GS_OM_HOST_STATUS_METER_NAME, hostStatusMap, getValueByStatus(item.getStatus()));
            }
        });
    }

    private void registerAzStatus(List<AzStatus> azStatusList) {
        azStatusList.forEach(item -> {
            // AZ entries without a Priority value are skipped; every parsed AZ line has one, since
            // that key is what selects the branch.
            if (item != null && !StringUtils.isEmpty(item.getPriority())) {
                Map<String, Object> azStatusMap = ConvertUtil.objectToMap(item);
                azStatusMap.remove("STATUS");
                azStatusMap.remove("status");
                regService.gauge(Constants.METRICS_GS_OM_AZ_STATUS_METER_NAME, azStatusMap, getValueByStatus(item.getStatus()));
            }
        });
    }

    private void registerFloatIp(FloatIp floatIp) {
        if (floatIp != null && !StringUtils.isEmpty(floatIp.getFloatIp())) {
            Map<String, Object> clusterStatusMap = ConvertUtil.objectToMap(floatIp);
            // The float-IP gauge is always 1, so all of its information is in the tags.
            regService.gauge(Constants.METRICS_GS_OM_FLOAT_IP_METER_NAME, clusterStatusMap, 1);
        }
    }

    /**
     * Matching ignores case. For example, "online" and "NORMAL" give 1, while "Degraded", an empty
     * string or null give 0.
     */
    private int getValueByStatus(String statusStr) {
        int statusVal = 0;
        if (!StringUtils.isEmpty(statusStr) &&
                ("ONLINE".equalsIgnoreCase(statusStr) || "Normal".equalsIgnoreCase(statusStr))) {
            statusVal = 1;
        }
        return statusVal;
    }

    /**
     * Maps an instance name prefix to a type. For example, "DB2" gives "db_in_group", an empty
     * name gives "default", and a name with no known prefix, such as "GTM1", gives null.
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
     * 找到其中包含的关键字进行分割
     *
     * @param keyStr    关键字
     * @param targetStr 整个字符串
     * @param keyArr    其他字符串
     * @return 最后要返回的结果
     */
    private String findVal(String keyStr, String targetStr, String[] keyArr) {
        // Worked example: with "INSTANCE : dn_1 ROLE : Primary STATUS : ONLINE" and key ROLE, the
        // value starts after the colon that follows ROLE and ends where STATUS begins, and the
        // trimmed result is "Primary". Each key is found by its first plain substring match in the
        // line.
        int startPos = targetStr.indexOf(keyStr);
        if (startPos < 0) {//没找到对应的结果
            return null;
        }
        // If no colon follows the key, indexOf gives -1, so valStartPos becomes 0 and the value
        // starts at the beginning of the line.
        int valStartPos = targetStr.indexOf(":", startPos + keyStr.length()) + 1;
        int minEndPos = targetStr.length();
        // A colon that is the last character leaves no value, so null is returned.
        if (valStartPos >= minEndPos) {
            return null;
        }
        for (int i = 0; i < keyArr.length; i++) {
            if (keyArr[i].equals(keyStr)) {
                continue;
            }
            int pos = targetStr.indexOf(keyArr[i]);// 值截取到其后最近的其他关键字之前
            // Only keys that start after the value's start can end it; keys earlier in the line
            // are ignored.
            if (pos > valStartPos) {
                minEndPos = Math.min(minEndPos, pos);
            }
        }
        return targetStr.substring(valStartPos, minEndPos).trim();
    }

    /**
     * Sends the float IP from getCurrentDbIpAndPort, the type "omStatus" and the whole DTO as JSON
     * to the server's collect endpoint.
     */
    private void postResultToServer(OmStatusDTO result) {
        if (result == null) {
            return;
        }
        if (!result.getMessage().startsWith(Constants.CMD_RESULT_OK)) {
            log.error("An omStatus error occurs while post data to server." + result.getMessage());
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("monitorFloatIp", getCurrentDbIpAndPort());
            jsonObj.put("monitorType", "omStatus");
            jsonObj.put("monitorResult", result);
            String respStr = restUtil.post(agentConfig.getServerUrl() + "/api/v1/collect", jsonObj);
            log.info("The omStatus result of postResultToServer: {},{}", respStr, result);
        } catch (Exception e) {
            log.error("An omStatus error occurs while post data to server.", e);
        }
    }


    /**
     * The mock value is a comma-separated list of "key:status" entries. Each is split at its last
     * colon, so a key may itself contain colons. The first entry whose key occurs in the line
     * replaces the first "ONLINE" in that line with its status. For example, "DB1:Down" turns a
     * DB1 line showing ONLINE into one showing Down. Entries without a colon, or whose only colon
     * comes first, are skipped.
     */
    private String testReplaceTheStatusFromMockValue(String lineStr) {
        String mockValueStr = agentConfig.getMockExceptionOmStatus();
        if (!StringUtils.isEmpty(mockValueStr)) {
            log.info("MockValueStr:::::::::::::[{}]", mockValueStr);
            String[] mockVals = StringUtils.commaDelimitedListToStringArray(mockValueStr);
            int lastColonPos;
            String mockKey, mockStatus;
            for (int i = 0; i < mockVals.length; i++) {
                lastColonPos = mockVals[i].lastIndexOf(":");
                if (lastColonPos > 0) {
                    mockKey = mockVals[i].substring(0, lastColonPos);
                    mockStatus = mockVals[i].substring(lastColonPos + 1);
                    log.info("mockKey={},mockStatus={}", mockKey, mockStatus);
                    if (lineStr.contains(mockKey)) {
                        log.info("mockResult:{}", lineStr.replaceFirst("ONLINE", mockStatus));
                        return lineStr.replaceFirst("ONLINE", mockStatus);
                    }
                }
            }
            return lineStr;
        } else {
            return lineStr;
        }
    }

}
