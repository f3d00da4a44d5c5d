/*
 * Queries the PackageManager and the AppWidgetManager so the widget can tell whether the main
 * weather app is installed and whether any of its own widgets are placed.
 */
package com.brinedor.weather.widget.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.receiver.WidgetProvider;

/**
 * 主应用与小部件的状态检查
 */
public class AppStateUtils {

    /**
     * 主天气app是否已安装
     */
    public static boolean isMainAppInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that is turned into false.
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 桌面上是否至少有一个小部件
     */
    public static boolean isEnabled(Context context) {
        int[] appWidgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        // An empty array means no WidgetProvider widget is on any home screen.
        return appWidgetIds != null && appWidgetIds.length > 0;
    }
}
