/*
 * Collects one status report: cluster state, AZ, host and instance entries, query action info,
 * float and management IPs, a message and the raw text lines. Lombok @Data supplies the accessors,
 * equals, hashCode and toString, and the add methods build up the lists one entry at a time.
 */
package com.huawei.hpc.common.om;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class OmStatusDTO {
    private ClusterStatus clusterStatus;
    private List<AzStatus> azStatusList;
    private List<HostStatus> hostStatusList;
    private List<InstanceStatus> instanceStatusList;
    private QueryActionInfo queryActionInfo;
    private FloatIp floatIp;
    private List<ManageIp> manageIpList;
    private String message;
    private List<String> originalLines;


    /**
     * Each add method creates its list on first use, so a list stays null until something is added
     * or set. Callers reading a getter must handle null, and a list passed to the setter is
     * appended to in place.
     */
    public void addAzStatus(AzStatus azStatus) {
        if (this.azStatusList == null) {
            this.azStatusList = new ArrayList<>();
        }
        this.azStatusList.add(azStatus);
    }
    public void addHostStatus(HostStatus hostStatus) {
        if (this.hostStatusList == null) {
            this.hostStatusList = new ArrayList<>();
        }
        this.hostStatusList.add(hostStatus);
    }
    public void addInstanceStatus(InstanceStatus instStatus) {
        if (this.instanceStatusList == null) {
            this.instanceStatusList = new ArrayList<>();
        }
        this.instanceStatusList.add(instStatus);
    }
    public void addManageIp(ManageIp manageIp) {
        if (this.manageIpList == null) {
            this.manageIpList = new ArrayList<>();
        }
        this.manageIpList.add(manageIp);
    }
}
