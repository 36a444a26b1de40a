/*
 * Takes an alert-notification JSON payload (an alerts array, a group status, common labels and
 * common annotations) and sends its alerts to MonitorService. The common category label picks one
 * of five handlers, and each handler turns every alert's labels and annotations into an entity.
 * The alarm-log, check and SQL-check handlers group alerts first by status and then by the
 * DbIpAndPort label, and make one service call per status. The OM-status handler groups only by
 * DbIpAndPort and makes one call, while the default handler builds a flat list. The caller always
 * gets back a JSON string whose code is 0.
 */
package com.huawei.hpc.monitor.server.msg;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.huawei.hpc.monitor.server.config.MonitorConstants;
import com.huawei.hpc.monitor.server.entity.AlarmInfo;
import com.huawei.hpc.monitor.server.entity.AlertMailInfo;
import com.huawei.hpc.monitor.server.entity.GsCheckInfo;
import com.huawei.hpc.monitor.server.entity.GsOmStatusInfo;
import com.huawei.hpc.monitor.server.services.MonitorService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class WebHookHandlerService
{
    private static final Logger log = LoggerFactory.getLogger(WebHookHandlerService.class);
    
    /**
     * Keys of the response map that handleAlertJson serializes; code is always 0 and msg is the
     * only part that changes.
     */
    private static final String CODE_KEY_STR = "code";
    private static final String MSG_KEY_STR = "msg";
    
    /**
     * Label on each alert whose value is the grouping key in every handler, and the value copied
     * into AlertMailInfo by the default handler.
     */
    private static final String DB_IP_PORT_KEY = "DbIpAndPort";
    
    /**
     * Values of the common category label; each maps to one handler in handleAlertJson, and both
     * gsCheck and gsConnUsage map to handleGsCheck.
     */
    private static final String WB_ALARM_LOG = "gsAlarmLog";
    private static final String WB_GS_CHECK = "gsCheck";
    private static final String WB_GS_CONN_USAGE = "gsConnUsage";
    private static final String WB_GS_OM_STATUS = "gsOmStatus";
    private static final String WB_GS_SQL_CHECK = "gsSqlCheck";
    
    /**
     * Top-level payload keys read by handleAlertJson.
     */
    private static final String WB_ALERTS_KEY = "alerts";
    private static final String WB_STATUS_KEY = "status";
    private static final String WB_COMMONLABELS_KEY = "commonLabels";
    private static final String WB_COMMONANNOTATIONS_KEY = "commonAnnotations";
    
    /**
     * Per-alert keys; labels and annotations are read from each element of the alerts array.
     */
    private static final String WB_ALERTS_LABELS_KEY = "labels";
    private static final String WB_ALERTS_ANNOTATIONS_KEY = "annotations";
    private static final String WB_ALERTS_STARTSAT_KEY = "startsAt";
    private static final String WB_ALERTS_ENDSAT_KEY = "endsAt";
    
    /**
     * Inner keys: category is read from common labels, while description and summary are read from
     * an alert's annotations or labels.
     */
    private static final String WB_COMMONLABELS_CATEGORY_KEY = "category";
    private static final String WB_ALERTS_LABELS_DESCRIPTION_KEY = "description";
    private static final String WB_ALERTS_ANNOTATIONS_SUMMARY_KEY = "summary";
    
    /**
     * Injected by Spring; every handler ends by passing its grouped entities to this service.
     */
    @Autowired
    private MonitorService monitorService;
    
    /**
     * <默认构造函数>
     */
    public WebHookHandlerService()
    {
        super();
        
    }
    
    /**
     * Reads the group status, the common summary and the category from the payload, runs the
     * matching handler synchronously, and then returns the response JSON. Empty input stops before
     * parsing and still returns code 0, with msg set to "No content!" instead of the success text.
     */
    public String handleAlertJson(String jsonStr)
    {
        log.info("Reveived an alert message: {}", jsonStr);
        
        // The response starts as success, and the only branch that changes it is the empty-input
        // check below.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(CODE_KEY_STR, 0);
        resultMap.put(MSG_KEY_STR, MonitorConstants.SUCCESS_STR);
        
        if (StringUtils.isEmpty(jsonStr))
        {
            resultMap.put(MSG_KEY_STR, "No content!");
            return JSONUtil.toJsonStr(resultMap);
        }
        
        JSONObject jsonObj = JSONUtil.parseObj(jsonStr);
        
        JSONObject commonAnnotations = jsonObj.getJSONObject(WB_COMMONANNOTATIONS_KEY);
        JSONObject commonLabels = jsonObj.getJSONObject(WB_COMMONLABELS_KEY);
        JSONArray alerts = jsonObj.getJSONArray(WB_ALERTS_KEY);
        // When the payload has no status, the group status is FIRING; handlers use it for any
        // alert that carries no status of its own.
        String groupStatus = jsonObj.getStr(WB_STATUS_KEY, MonitorConstants.FIRING);
        
        // The common summary becomes the subject passed to the category handlers; the default
        // handler is not given a subject.
        String defaultSubject = commonAnnotations.getStr(WB_ALERTS_ANNOTATIONS_SUMMARY_KEY);
        // The category label picks the handler. When it is missing, "NA" matches no category, so
        // the alerts go to handleDefaultAlerts.
        String alertCategoryStr = commonLabels.getStr(WB_COMMONLABELS_CATEGORY_KEY, "NA");
        if (WB_ALARM_LOG.equals(alertCategoryStr))
        {
            handleAlarmLog(defaultSubject, groupStatus, alerts);
        }
        else if (WB_GS_CHECK.equals(alertCategoryStr) || WB_GS_CONN_USAGE.equals(alertCategoryStr))
        {
            handleGsCheck(defaultSubject, groupStatus, alerts);
        }
        else if (WB_GS_OM_STATUS.equals(alertCategoryStr))
        {
            handleGsOmStatus(defaultSubject, groupStatus, alerts);
        }
        else if (WB_GS_SQL_CHECK.equals(alertCategoryStr))
        {
            handleGsSqlCheck(defaultSubject, groupStatus, alerts);
        }
        else
        {
            handleDefaultAlerts(groupStatus, alerts);
        }
        
        return JSONUtil.toJsonStr(resultMap);
    }
    
    /**
     * Groups alarm-log alerts by status and then by DbIpAndPort, keeping only the four alarm_*
     * label values of each alert.
     */
    private void handleAlarmLog(String subjectStr, String groupStatus, JSONArray alerts)
    {
        if (CollectionUtils.isEmpty(alerts))
        {
            return;
        }
        
        // Outer key is the status and inner key is DbIpAndPort. For example, two firing alerts
        // from one database and one resolved alert give {firing: {db1: [a, b]}, resolved: {db1:
        // [c]}}.
        Map<String, Map<String, List<AlarmInfo>>> alertsMapByStatus = new HashMap<>();
        for (int i = 0; i < alerts.size(); i++)
        {
            JSONObject alertJsonObj = alerts.getJSONObject(i);
            
            // An alert's own status wins over the group status, so one payload can yield both
            // firing and resolved groups.
            String statusStr = alertJsonObj.getStr(WB_STATUS_KEY);
            if (StringUtils.isEmpty(statusStr))
            {
                statusStr = groupStatus;
            }
            
            Map<String, List<AlarmInfo>> alertsMap = alertsMapByStatus.get(statusStr);
            if (alertsMap == null)
            {
                alertsMap = new HashMap<>();
                alertsMapByStatus.put(statusStr, alertsMap);
            }
            
            JSONObject jsonObj = alertJsonObj.getJSONObject(WB_ALERTS_LABELS_KEY);
            
            // An alert without a DbIpAndPort label gets a null key, and HashMap files those alerts
            // together under null.
            String keyStr = jsonObj.getStr(DB_IP_PORT_KEY);
            List<AlarmInfo> alertIds = alertsMap.get(keyStr);
            if (alertIds == null)
            {
                alertIds = new ArrayList<>();
                alertsMap.put(keyStr, alertIds);
            }
            
            AlarmInfo alarmInfo = new AlarmInfo();
            alarmInfo.setAlarm_id(jsonObj.getStr("alarm_id"));
            alarmInfo.setAlarm_type(jsonObj.getStr("alarm_type"));
            alarmInfo.setAlarm_server(jsonObj.getStr("alarm_server"));
            alarmInfo.setAlarm_name(jsonObj.getStr("alarm_name"));
            alertIds.add(alarmInfo);
        }
        
        // One service call per status, so a mixed payload leads to separate firing and resolved
        // calls, with HashMap order deciding which comes first.
        alertsMapByStatus.forEach((k, v) -> {
            monitorService.processAlarmInfoByAlerts(subjectStr, k, v);
        });
    }
    
    /**
     * Same grouping as handleAlarmLog, but it builds GsCheckInfo from the scene and item labels
     * and stores the resolved status on every entry.
     */
    private void handleGsCheck(String subjectStr, String groupStatus, JSONArray alerts)
    {
        if (CollectionUtils.isEmpty(alerts))
        {
            return;
        }
        
        Map<String, Map<String, List<GsCheckInfo>>> alertsMapByStatus = new HashMap<>();
        
        for (int i = 0; i < alerts.size(); i++)
        {
            JSONObject alertJsonObj = alerts.getJSONObject(i);
            
            String statusStr = alertJsonObj.getStr(WB_STATUS_KEY);
            if (StringUtils.isEmpty(statusStr))
            {
                statusStr = groupStatus;
            }
            
            Map<String, List<GsCheckInfo>> alertsMap = alertsMapByStatus.get(statusStr);
            if (alertsMap == null)
            {
                alertsMap = new HashMap<>();
                alertsMapByStatus.put(statusStr, alertsMap);
            }
            
            JSONObject jsonObj = alertJsonObj.getJSONObject(WB_ALERTS_LABELS_KEY );
            
            String keyStr = jsonObj.getStr(DB_IP_PORT_KEY);
            List<GsCheckInfo> gsCheckInfoList = alertsMap.get(keyStr);
            if (gsCheckInfoList == null)
            {
                gsCheckInfoList = new ArrayList<>();
                alertsMap.put(keyStr, gsCheckInfoList);
            }
            
            JSONObject annoJsonObj = alertJsonObj.getJSONObject(WB_ALERTS_ANNOTATIONS_KEY );
            
            GsCheckInfo gsCheckInfo = new GsCheckInfo();
            gsCheckInfo.setSceneName(jsonObj.getStr("sceneName"));
            gsCheckInfo.setItemName(jsonObj.getStr("itemName"));
            gsCheckInfo.setStatus(statusStr);
            
            // Annotations are tried first for description and summary; a missing annotations
            // object leaves both unset here.
            if (annoJsonObj != null)
            {
                gsCheckInfo.setDescription(annoJsonObj.getStr(WB_ALERTS_LABELS_DESCRIPTION_KEY));
                gsCheckInfo.setSummary(annoJsonObj.getStr(WB_ALERTS_ANNOTATIONS_SUMMARY_KEY));
            }
            
            // A description missing or empty in the annotations falls back to the labels'
            // description, whereas summary has no such fallback.
            if (StringUtils.isEmpty(gsCheckInfo.getDescription()))
            {
                gsCheckInfo.setDescription(jsonObj.getStr(WB_ALERTS_LABELS_DESCRIPTION_KEY));
            }
            
            gsCheckInfoList.add(gsCheckInfo);
        }
        
        alertsMapByStatus.forEach((k, v) -> {
            monitorService.processGsCheckByAlerts(subjectStr, k, v);
        });
    }
    
    /**
     * Groups OM-status alerts only by DbIpAndPort and tags each entry with an OM item type taken
     * from its labels.
     */
    private void handleGsOmStatus(String subjectStr, String groupStatus, JSONArray alerts)
    {
        if (CollectionUtils.isEmpty(alerts))
        {
            return;
        }
        
        Map<String, List<GsOmStatusInfo>> alertsMap = new HashMap<>();
        
        for (int i = 0; i < alerts.size(); i++)
        {
            JSONObject alertJsonObj = alerts.getJSONObject(i);
            
            JSONObject labelsJsonObj = alertJsonObj.getJSONObject(WB_ALERTS_LABELS_KEY);
            
            String keyStr = labelsJsonObj.getStr(DB_IP_PORT_KEY);
            List<GsOmStatusInfo> gsOmStatusList = alertsMap.get(keyStr);
            if (gsOmStatusList == null)
            {
                gsOmStatusList = new ArrayList<>();
                alertsMap.put(keyStr, gsOmStatusList);
            }
            
            JSONObject annoJsonObj = alertJsonObj.getJSONObject(WB_ALERTS_ANNOTATIONS_KEY);
            
            GsOmStatusInfo gsOmInfo = new GsOmStatusInfo();
            
            gsOmInfo.setOmItemType(getOmTypeByLabels(labelsJsonObj));
            // The per-alert status still falls back to the group status, but it is used only for
            // the resolved check below.
            String statusStr = alertJsonObj.getStr(WB_STATUS_KEY);
            if(StringUtils.isEmpty(statusStr))
            {
                statusStr = groupStatus;
            }
            
            // Status is stored only on resolved entries; firing entries leave it untouched, so the
            // service can tell the two apart per entry.
            if(MonitorConstants.RESOLVED.equals(statusStr))
            {
                gsOmInfo.setStatus(statusStr);
            }
            
            // An annotation description wins, and labels are used when annotations are missing or
            // have an empty description.
            if (annoJsonObj == null || StringUtils.isEmpty(annoJsonObj.getStr(WB_ALERTS_LABELS_DESCRIPTION_KEY)))
            {
                gsOmInfo.setDescription(labelsJsonObj.getStr(WB_ALERTS_LABELS_DESCRIPTION_KEY));
            }
            else
            {
                gsOmInfo.setDescription(annoJsonObj.getStr(WB_ALERTS_LABELS_DESCRIPTION_KEY));
            }
            
            gsOmStatusList.add(gsOmInfo);
            
        }
        
        // A single call carries the group status, not a per-alert status, along with every
        // DbIpAndPort group.
        monitorService.processGsOmStatusByAlerts(subjectStr, groupStatus, alertsMap);
        
    }
    
    /**
     * Classifies an alert by which label keys it has, and defaults to cluster status when no rule
     * matches.
     */
    private String getOmTypeByLabels(JSONObject labelJsonObj)
    {
        String omType = MonitorConstants.CLUSTERSTATUS;
        // "azStatusList", "instanceStatusList", "hostStatusList", default
        // clusterStatus
        // instanceStatusList for labels: instanceType
        // azStatusList: labels AZ, REGION ; no instanceType
        // hostStatusList: no instanceType, labels 3: AZ, IP, HOST
        String instanceType = labelJsonObj.getStr("instanceType");
        if (StringUtils.isEmpty(instanceType))
        {
            // The host test comes before the AZ test because host labels also carry AZ. Labels
            // {AZ, HOST, IP, REGION} give host status, {AZ, REGION} give AZ status, and {AZ} alone
            // stays cluster status.
            if (labelJsonObj.containsKey("AZ") && labelJsonObj.containsKey("HOST") && labelJsonObj.containsKey("IP"))
            {
                omType = MonitorConstants.HOSTSTATUSLIST;
            }
            else if (labelJsonObj.containsKey("AZ") && labelJsonObj.containsKey("REGION"))
            {
                omType = MonitorConstants.AZSTATUSLIST;
            }
        }
        else
        {
            // Any non-empty instanceType decides instance status, whatever other labels are
            // present.
            omType = MonitorConstants.INSTANCESTATUSLIST;
        }
        
        return omType;
    }
    
    /**
     * Mirrors handleGsCheck, grouping by status and DbIpAndPort with the same description
     * fallback, but it does not read itemName and it calls the SQL-check service method.
     */
    private void handleGsSqlCheck(String subjectStr, String groupStatus, JSONArray alerts)
    {
        if (CollectionUtils.isEmpty(alerts))
        {
            return;
        }
        
        Map<String, Map<String, List<GsCheckInfo>>> alertsMapByStatus = new HashMap<>();
        
        for (int i = 0; i < alerts.size(); i++)
        {
            JSONObject alertJsonObj = alerts.getJSONObject(i);
            
            String statusStr = alertJsonObj.getStr(WB_STATUS_KEY);
            if (StringUtils.isEmpty(statusStr))
            {
                statusStr = groupStatus;
            }
            Map<String, List<GsCheckInfo>> alertsMap = alertsMapByStatus.get(statusStr);
            if (alertsMap == null)
            {
                alertsMap = new HashMap<>();
                alertsMapByStatus.put(statusStr, alertsMap);
            }
            
            JSONObject jsonObj = alertJsonObj.getJSONObject(WB_ALERTS_LABELS_KEY);
            
            String keyStr = jsonObj.getStr(DB_IP_PORT_KEY);
            List<GsCheckInfo> gsCheckInfoList = alertsMap.get(keyStr);
            if (gsCheckInfoList == null)
            {
                gsCheckInfoList = new ArrayList<>();
                alertsMap.put(keyStr, gsCheckInfoList);
            }
            
            JSONObject annoJsonObj = alertJsonObj.getJSONObject(WB_ALERTS_ANNOTATIONS_KEY);
            
            GsCheckInfo gsCheckInfo = new GsCheckInfo();
            gsCheckInfo.setSceneName(jsonObj.getStr("sceneName"));
            gsCheckInfo.setStatus(statusStr);
            
            // Annotations supply description and summary first, and the labels' description is
            // used below only when the annotation one is empty.
            if (annoJsonObj != null)
            {
                gsCheckInfo.setDescription(annoJsonObj.getStr(WB_ALERTS_LABELS_DESCRIPTION_KEY));
                gsCheckInfo.setSummary(annoJsonObj.getStr(WB_ALERTS_ANNOTATIONS_SUMMARY_KEY));
            }
            
            if (StringUtils.isEmpty(gsCheckInfo.getDescription()))
            {
                gsCheckInfo.setDescription(jsonObj.getStr(WB_ALERTS_LABELS_DESCRIPTION_KEY));
            }
            
            gsCheckInfoList.add(gsCheckInfo);
        }
        
        alertsMapByStatus.forEach((k, v) -> {
            monitorService.processGsSqlCheckByAlerts(subjectStr, k, v);
        });
    }
    
    /**
     * Builds one AlertMailInfo per alert for uncategorized payloads, with no grouping and no
     * subject from the common annotations.
     */
    private void handleDefaultAlerts(String groupStatus, JSONArray alerts)
    {
        if (CollectionUtils.isEmpty(alerts))
        {
            return;
        }
        
        List<AlertMailInfo> alertInfoList = new ArrayList<>();
        for (int i = 0; i < alerts.size(); i++)
        {
            JSONObject alertJsonObj = alerts.getJSONObject(i);
            
            JSONObject jsonObj = alertJsonObj.getJSONObject(WB_ALERTS_LABELS_KEY);
            String keyStr = jsonObj.getStr(DB_IP_PORT_KEY);
            
            JSONObject annoJsonObj = alertJsonObj.getJSONObject(WB_ALERTS_ANNOTATIONS_KEY);
            
            AlertMailInfo alertInfo = new AlertMailInfo();
            // Without annotations, content and subject stay unset, because labels are not
            // consulted here.
            if (annoJsonObj != null)
            {
                alertInfo.setAlertContent(annoJsonObj.getStr(WB_ALERTS_LABELS_DESCRIPTION_KEY));
                alertInfo.setAlertSubject(annoJsonObj.getStr(WB_ALERTS_ANNOTATIONS_SUMMARY_KEY));
                
            }
            alertInfo.setDbIpAndPort(keyStr);
            // Every entry takes the group status, so per-alert status values are ignored in this
            // path.
            alertInfo.setStatus(groupStatus);
            
            alertInfoList.add(alertInfo);
        }
        
        // One call for the whole payload, passing the group status again along with the flat list.
        monitorService.processDefaultAlertByAlerts(groupStatus, alertInfoList);
    }
    
}
