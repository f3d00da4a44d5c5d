/*
 * Keeps weather data fresh on a timer. scheduleRefresh requests data from WeatherClientService at
 * once and registers an inexact repeating alarm; cancelRefresh removes that alarm; onReceive turns
 * the alarm action into another data request. The alarm's PendingIntent targets
 * WeatherClientService with PERIODIC_ALARM_ACTION. cancelRefresh builds an intent with the same
 * component and action, so AlarmManager matches and cancels that same alarm. Both onReceive and
 * scheduleRefresh do nothing unless ConfigCheck reports the app as configured.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.AppStateUtils;
import com.brinedor.weather.widget.ConfigCheck;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * 周期更新天气的BroadcastReceiver
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {

    /**
     * Unit constants shared with other receivers; for example, ScreenListenerReceiver derives its
     * ten-minute throttle from MILLIS_PER_MINUTE.
     */
    public static final long MICROS_PER_SECOND = 1000000L;
    public static final int MILLIS_PER_SECOND = 1000;
    public static final int MILLIS_PER_MINUTE = 60000;
    public static final int MILLIS_PER_HOUR = 3600000;
    public static final String PERIODIC_ALARM_ACTION = "com.brinedor.weather.widget.jellyfish.receiver.action.widget.PERIODIC_ALARM";


    public PeriodicRefreshReceiver() {
        super();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Configuration and enabled state are checked before the intent, so while the app is
        // unconfigured or disabled every broadcast is dropped here.
        if (!ConfigCheck.isConfigured() || !AppStateUtils.isEnabled(context)) return;

        if (intent == null) return;

        String action = intent.getAction();

        if (action == null) return;

        switch (action) {
            // Only the alarm action triggers a request; any other action is ignored.
            case PERIODIC_ALARM_ACTION:
                WeatherClientService.sendAction(context,
                        "com.brinedor.weather.widget.jellyfishservice.REQUEST_WEATHER_DAT");

                break;
        }
    }

    /**
     * 计划(周期)更新天气数据
     */
    public static void scheduleRefresh(Context context) {
        if (ConfigCheck.isConfigured()) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                    Context.ALARM_SERVICE);

            // 发送拉取天气数据请求
            WeatherClientService.sendAction(context, "com.brinedor.weather.widget.jellyfishservice.REQUEST_WEATHER_DAT");

            // Request code 0 plus the component and action identify this PendingIntent, and
            // FLAG_UPDATE_CURRENT reuses an existing one. The cancel below first removes any alarm
            // already set with it, so rescheduling replaces the alarm rather than adding one. 30 *
            // MILLIS_PER_MINUTE is 1,800,000 ms.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class).
                            setAction(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
            // The elapsed-realtime clock ignores wall-clock changes, and WAKEUP wakes the device.
            // The first delay and the interval are both 30 minutes. Inexact lets the system batch
            // alarms.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 30 * MILLIS_PER_MINUTE,
                    30 * MILLIS_PER_MINUTE,
                    pendingIntent);
        }
    }

    /**
     * 取消天气数据更新定时任务
     */
    public static void cancelRefresh(Context context) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT voids any earlier PendingIntent before creating a fresh one.
        // AlarmManager.cancel matches alarms by the intent's component and action, so the
        // repeating alarm from scheduleRefresh is removed.
        PendingIntent pendingIntent = PendingIntent.getService(context,
                0,
                new Intent(context, WeatherClientService.class).
                        setAction(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

}
