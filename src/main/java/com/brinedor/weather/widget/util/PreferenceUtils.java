/*
 * Reads and writes strings and longs in one private SharedPreferences file named weather_widget.
 * Getters return the given default when the key is absent. Puts use apply, which updates the
 * in-memory values at once and writes to disk in the background, so a get right after a put
 * already sees the new value.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 小部件私有的SharedPreferences读写
 */
public class PreferenceUtils {

    private static final String PREFERENCES_NAME = "weather_widget";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String def) {
        return getPreferences(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key, long def) {
        return getPreferences(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }
}
