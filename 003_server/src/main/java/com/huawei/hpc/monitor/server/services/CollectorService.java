/*
 * Handles data pushed by monitored database agents. A collected monitoring result is republished
 * as a Spring application event for listeners elsewhere, and an uploaded report is written to disk
 * with rwxr-xr-x permissions. Both methods report the outcome as a string instead of throwing.
 */
package com.huawei.hpc.monitor.server.services;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONObject;

import com.huawei.hpc.common.monitor.entity.ReportFileDTO;
import com.huawei.hpc.monitor.server.config.ApplicationContextHelper;
import com.huawei.hpc.monitor.server.config.MonitorConstants;
import com.huawei.hpc.monitor.server.event.GaussDBEvent;

import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class CollectorService {
    //wsr报告文件权限设置为rwxr-xr-x
    private static Set<PosixFilePermission> wsr_permissions = PosixFilePermissions.fromString("rwxr-xr-x");

    /**
     * 处理gausdb上报的数据
     *
     * @return
     */
    public String handleCollectData(JSONObject jsonObj) {
        String result = MonitorConstants.SUCCESS_STR;
        Object monitorObject = jsonObj.get("monitorResult");
        // Only the presence of monitorResult decides whether an event is published. Type, scene
        // name and float IP are passed along even if they are null.
        if (null != monitorObject) {
            GaussDBEvent event = new GaussDBEvent(this, jsonObj.getStr("monitorType"),
                    jsonObj.getStr("monitorSceneName"),
                    jsonObj.getStr("monitorFloatIp"), jsonObj.get("monitorResult"));
            ApplicationContextHelper.getApplicationContext().publishEvent(event);
            return result;
        } else {
            return "No data collected";
        }
    }

    public String uploadReportFile(ReportFileDTO fileDto) {
        String result = null;
        try {
            //写入本地wsr报告
            FileUtil.writeBytes(fileDto.getUploadFile().getBytes(), fileDto.getStoreFileName());
            // Permissions are set after the write, so both steps share the single catch below.
            com.huawei.hpc.common.util.FileUtil.updatePermissions(fileDto.getStoreFileName(), wsr_permissions, true);
            result = MonitorConstants.SUCCESS_STR;
        } catch (Exception e) {
            // Any failure, whether a missing upload, a write error or a permission error, becomes
            // "failed:" followed by the exception message.
            result = "failed:" + e.getMessage();
        }
        return result;
    }


}
