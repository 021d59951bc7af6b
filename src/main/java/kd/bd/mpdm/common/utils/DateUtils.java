/*
 * Truncates a date to midnight of its day in the default time zone, without changing the given
 * Date. For example, 2026-12-01 10:30 becomes 2026-12-01 00:00.
 */
package kd.bd.mpdm.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 当天零点
     */
    public static Date getShortDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
