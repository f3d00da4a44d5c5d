/*
 * Writes each event string to logcat at info level under one fixed tag.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * 本地事件日志, 写入Android日志
 */
public class EventLogger {

    private static final String TAG = "WeatherWidget";

    public static void log(String event) {
        Log.i(TAG, event);
    }
}
