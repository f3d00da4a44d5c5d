/*
 * Formats forecast day stamps as short weekday names.
 */
package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化
 */
public class DateFormatUtils {

    /**
     * dt是Unix时间(秒), 返回本地语言和时区的星期简称, 如"Wed"
     */
    public static String getWeekday(long dt) {
        // Seconds times 1000 gives the milliseconds Date expects; THURSDAY plus 86400 formats as
        // Fri in an English locale and the UTC zone.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
