/*
 * Checks the alert-group lookup of ExtAlertConfig without Spring. It covers an exact host, a host
 * found inside a longer cluster string, and the group named default as a fallback. It also covers
 * null results for a null key and for a lookup that misses when no default group exists.
 */
package com.huawei.hpc.monitor.server.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.huawei.hpc.common.monitor.entity.ExtAlertInfoDTO;

import java.util.List;

import org.junit.jupiter.api.Test;

class ExtAlertConfigTest {
    /**
     * Builds a group that has only its host list set.
     */
    private static ExtAlertInfoDTO group(String hosts) {
        ExtAlertInfoDTO group = new ExtAlertInfoDTO();
        group.setClusterHostInfo(hosts);
        return group;
    }

    @Test
    void lookupTriesTheExactHostThenAContainedOneThenTheDefault() {
        ExtAlertInfoDTO pair = group("db1, 127.0.0.5");
        ExtAlertInfoDTO fallback = group("default");
        ExtAlertConfig config = new ExtAlertConfig();
        config.setExtGroups(List.of(pair, fallback));

        assertThat(config.getExtAlertInfo("db1")).isSameAs(pair);
        // The cluster string contains the group's second host entry, so the contained-host match
        // returns the pair group.
        assertThat(config.getExtAlertInfo("INSTANCE:DB_1,HOST:127.0.0.5:1611")).isSameAs(pair);
        assertThat(config.getExtAlertInfo("other")).isSameAs(fallback);
        assertThat(config.getExtAlertInfo(null)).isNull();

        config.setExtGroups(List.of(group("db2")));
        // Without a group named default, a host that matches nothing gives null.
        assertThat(config.getExtAlertInfo("other")).isNull();
    }
}
