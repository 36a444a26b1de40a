/*
 * Keeps the latest value of named gauges in two static concurrent maps, one for int values and one
 * for double values. These maps are shared by every instance. Updating a meter creates its holder
 * on first use and then overwrites its value, so the same holder object is returned every time.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

@Component
public class JobMeter {
    private static Map<String, AtomicInteger> jobMeterMap = new ConcurrentHashMap<>();
    private static Map<String, AtomicDouble> jobMeterDoubleMap = new ConcurrentHashMap<>();

    /**
     * Looks only in the int map and returns null for a name never updated.
     */
    public AtomicInteger getMeterValue(String meterName) {
        return jobMeterMap.get(meterName);
    }

    public AtomicInteger updateAndGetMeter(String meterName, int meterVal) {
        // computeIfAbsent creates one holder per name even under concurrent calls. The value is
        // replaced with set, not added to.
        AtomicInteger atomicInteger = jobMeterMap.computeIfAbsent(meterName, key -> new AtomicInteger());
        atomicInteger.set(meterVal);
        return atomicInteger;
    }

    public AtomicDouble updateAndGetMeter(String meterName, double meterVal) {
        // Double meters live in their own map, so the same name can also exist as an int meter.
        AtomicDouble atomicDouble = jobMeterDoubleMap.computeIfAbsent(meterName, key -> new AtomicDouble());
        atomicDouble.set(meterVal);
        return atomicDouble;
    }
}
