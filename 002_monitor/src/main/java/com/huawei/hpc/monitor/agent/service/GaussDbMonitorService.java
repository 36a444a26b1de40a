/*
 * Looks up the GaussDB OM status job bean by name in the Spring application context, reads its
 * real-time result as an OmStatusDTO and passes it to toMetricsString for rendering as metrics
 * text.
 */
package com.huawei.hpc.monitor.agent.service;

import com.huawei.hpc.common.om.OmStatusDTO;
import com.huawei.hpc.monitor.agent.config.ApplicationContextHelper;
import com.huawei.hpc.monitor.agent.config.Constants;
import com.huawei.hpc.monitor.agent.scheduled.IConfigurerJob;
import com.huawei.hpc.monitor.agent.scheduled.job.impl.AbstractGsCheckJob;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GaussDbMonitorService {
    /**
     * 获取所有GS监控任务
     * @return  List<IConfigurerJob>
     */
    public List<IConfigurerJob> getAllGsCheckJobs(){
        ApplicationContextHelper.getApplicationContext().getBeansOfType(AbstractGsCheckJob.class);
        return null;
    }

    public String getOmStatusMetrics() {
        // The bean named by Constants.JOB_GSOM_STATUS must implement IConfigurerJob; otherwise
        // this cast throws ClassCastException.
        IConfigurerJob job = (IConfigurerJob) ApplicationContextHelper.getApplicationContext().getBean(Constants.JOB_GSOM_STATUS);
        // The job's real-time result must be an OmStatusDTO, or this cast fails.
        OmStatusDTO dto = (OmStatusDTO) job.getRealTimeResult();


        return toMetricsString(dto);
    }

    private String toMetricsString(OmStatusDTO omStatusDto){
        // Builds the metric name followed by a brace-delimited label block.
        StringBuilder sb = new StringBuilder();
        sb.append("gs_db_om_status{").append("");
        sb.append("}");
        return null;
    }
}
