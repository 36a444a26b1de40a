/*
 * Logs the gs_check output for one database at info level, with the output lines joined by CRLF
 * under a header naming the database.
 */
package com.huawei.hpc.monitor.agent.util;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GsCheckLogUtil {

    private static final Logger logger = LoggerFactory.getLogger(GsCheckLogUtil.class);

    public static void print(List<String> cmdResult, String dbInfo) {
        logger.info("Db info: {}, the execution result of gs_check as below:\r\n{}", dbInfo, StringUtils.join(cmdResult, "\r\n"));
    }
}
