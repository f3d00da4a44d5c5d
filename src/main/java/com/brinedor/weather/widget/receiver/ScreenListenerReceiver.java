/*
 * Throttles screen-on events into weather refreshes, at most one per ten minutes of wall-clock
 * time, recorded under the screen_on preference. With the main app installed, a refresh restarts
 * the periodic schedule; otherwise it broadcasts CLICK_REFRESH to the widget. Screen-off is
 * accepted but does nothing.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppStateUtils;
import com.brinedor.weather.widget.util.PreferenceUtils;

/**
 * 监听屏幕状态并通知service执行相关操作
 */
public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenListenerReceiver";

    /* 屏幕唤醒最小更新频率 */
    private static final long MIN_REFRESH_INTERVAL_MILLIS = 10 * PeriodicRefreshReceiver.MILLIS_PER_MINUTE;

    public ScreenListenerReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        if (intent == null || intent.getAction() == null) return;

        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                handleScreenOn(context);
                break;
            case Intent.ACTION_SCREEN_OFF:

                break;
        }

    }

    private void handleScreenOn(Context context) {

        long lastScreenOnTime = PreferenceUtils.getLong(context, "screen_on", 0);
        long now = System.currentTimeMillis();

        // With the default of 0, the first screen-on always passes. For example, a last value of
        // 1,000,000 and now of 1,500,000 give 500,000, which is below 600,000, so nothing happens.
        // The timestamp is stored before branching, so both paths are throttled alike.
        if (now - lastScreenOnTime >= MIN_REFRESH_INTERVAL_MILLIS) {
            PreferenceUtils.putLong(context, "screen_on", now);
            if (AppStateUtils.isMainAppInstalled(context)) {
                //启动定时更新天气任务
                PeriodicRefreshReceiver.scheduleRefresh(context);
            } else {
                // 屏幕开启则发送刷新天气数据的广播
                WidgetProvider.sendBroadcastAction(context,
                        "com.brinedor.weather.widget.jellyfish.CLICK_REFRESH");
            }

        }
    }
}
