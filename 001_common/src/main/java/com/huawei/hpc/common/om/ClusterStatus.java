/*
 * Binds a JSON object with the snake_case keys az_state, cluster_state and balanced onto camelCase
 * Java fields through Jackson. toString prints all three fields.
 */
package com.huawei.hpc.common.om;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ClusterStatus {
    @JsonProperty(value = "az_state")
    private String azState;

    @JsonProperty(value = "cluster_state")
    private String clusterState;

    /**
     * If the balanced key is missing, this primitive stays false.
     */
    @JsonProperty(value = "balanced")
    private boolean balanced;

    @Override
    public String toString() {
        // %s prints a null state as null and the boolean as true or false.
        return "{" + "azState:" + String.format("%s", this.azState) + "   clusterState:" + String.format("%s", this.clusterState) + "   balanced:" + String.format("%s", this.balanced) + '}';
    }

    @JsonProperty(value = "az_state")
    public void setAzState(String azState) {
        this.azState = azState;
    }

    @JsonProperty(value = "cluster_state")
    public void setClusterState(String clusterState) {
        this.clusterState = clusterState;
    }

    @JsonProperty(value = "balanced")
    public void setBalanced(boolean balanced) {
        this.balanced = balanced;
    }

    public String getAzState() {
        return this.azState;
    }

    public String getClusterState() {
        return this.clusterState;
    }

    /**
     * Because of the is prefix, Jackson treats this getter as the balanced property, which matches
     * the field's annotation.
     */
    public boolean isBalanced() {
        return this.balanced;
    }

    public ClusterStatus() {
    }
}
