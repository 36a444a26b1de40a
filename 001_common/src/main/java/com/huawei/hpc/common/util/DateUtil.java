/*
 * Wraps Hutool's date helpers so that callers get java.util.Date values for the current time, for
 * offsets from a date and for parsed text; because Hutool's class has the same simple name, each
 * call is fully qualified.
 */
package com.huawei.hpc.common.util;

import java.util.Date;

/**
 * 日期时间工具类
 */
public class DateUtil {
    public static Date currDateTime() {
        return new Date();
    }

    /**
     * 允许的最早时间：当天零点
     */
    public static Date currMinDateTime() {
        return cn.hutool.core.date.DateUtil.beginOfDay(new Date());
    }

    public static Date minute(Date date, int minutes) {
        // Negative values move backwards in time: minute(now, -10) is ten minutes before now.
        return cn.hutool.core.date.DateUtil.offsetMinute(date, minutes);
    }

    public static Date second(Date date, int seconds) {
        return cn.hutool.core.date.DateUtil.offsetSecond(date, seconds);
    }

    public static Date dateTime(String dateStr, String pattern) {
        return cn.hutool.core.date.DateUtil.parse(dateStr, pattern);
    }
}
