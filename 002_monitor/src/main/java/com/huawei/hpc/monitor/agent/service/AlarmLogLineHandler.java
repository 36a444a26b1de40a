/*
 * Buffers non-empty alarm log lines as delayed entries: each line given to handle is wrapped with
 * a delay value of 10 and queued, and consumers read ready entries from the shared DelayQueue
 * returned by getAlarmLinesQueue.
 */
package com.huawei.hpc.monitor.agent.service;

import cn.hutool.core.io.LineHandler;

import com.huawei.hpc.monitor.entity.alarm.DelayAlarmString;

import java.util.concurrent.DelayQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class AlarmLogLineHandler implements LineHandler {

    private static final Logger log = LoggerFactory.getLogger(AlarmLogLineHandler.class);

    private DelayQueue<DelayAlarmString> alarmLines = new DelayQueue<>();


    public AlarmLogLineHandler() {
        alarmLines.clear();
    }

    @Override
    public void handle(String line) {
        log.info("--------------handling alarm log line: [{}]", line);
        // Null or empty lines are dropped without being queued, although the log call above still
        // records them.
        if(StringUtils.isEmpty(line)) {
            return;
        }
        DelayAlarmString delayString = new DelayAlarmString(10L, line);
        log.info("Found alarm log line: {}", line);
        alarmLines.add(delayString);
    }

    public DelayQueue<DelayAlarmString> getAlarmLinesQueue() {
        return alarmLines;
    }
}
