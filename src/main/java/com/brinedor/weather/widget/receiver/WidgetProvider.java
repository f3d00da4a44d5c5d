/*
 * Drives the home-screen weather widget. Lifecycle callbacks start and stop the periodic refresh.
 * Custom broadcasts render weather data, apply the saved background, show a refresh spinner, or
 * rebind buttons when the main app is installed or removed. Each change is built as RemoteViews on
 * the weather_widget layout and pushed as a partial update to all instances of this provider, so
 * later updates layer over earlier ones; only updateWidget first resets the layout with a full
 * update. Clicks are wired to PendingIntents that start WeatherClientService with the same action
 * names this receiver handles.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.AppStateUtils;
import com.brinedor.weather.widget.util.TextStyleUtils;
import com.brinedor.weather.widget.util.PreferenceUtils;
import com.brinedor.weather.widget.util.DateFormatUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 桌面小部件Provider
 */

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Holds the background path last read from preferences; only applyCachedBackground writes or
     * reads it.
     */
    private String cachedBackground;
    /**
     * Set by updateWidget once a set with a weather model arrives; while it is false, onUpdate
     * renders the cached weather. It lives on this receiver object, not in preferences.
     */
    private boolean weatherLoaded = false;


    /**
     * Sends an implicit broadcast carrying only the action. Any exception from sending is printed
     * and swallowed, so callers never see a failure.
     */
    public static void sendBroadcastAction(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDeleted and onDisabled. The switch then handles this app's own actions, and actions
        // without a case pass through unhandled.
        super.onReceive(context, intent);

        switch (intent.getAction()) {
            case "com.brinedor.weather.widget.jellyfish.ACTION_UPDATE_WEATHER":
                WeatherSetModel weatherSetModel = intent.getParcelableExtra("INTENT_KEY_DATA");
                // updateWidget never reads the id argument, so -1 still updates every instance.
                updateWidget(context, -1, weatherSetModel);

                break;

            case "com.brinedor.weather.widget.jellyfish.CLICK_SKIN":
                applyCachedBackground(context);
                break;
            case "com.brinedor.weather.widget.jellyfish.CLICK_REFRESH":
                EventLogger.log("点击刷新按钮");
                showRefreshProgress(context);
                break;

            case "com.brinedor.weather.widget.jellyfish.INSTALLED_MAINAPP":
                EventLogger.log("激活天气主app");
                setupSettingsButton(context);
                setupMainAppClick(context);
                break;

            case "com.brinedor.weather.widget.jellyfish.REMOVE_MAINAPP":
                EventLogger.log("移除主天气app");
                setupLogoWidget(context);
                setupGooglePlayClick(context);
                break;

        }

    }

    // 点击换肤按钮后的逻辑
    private void applyCachedBackground(Context context) {

        // The preference holds a file path; a null or empty value leaves the widget unchanged.
        cachedBackground = PreferenceUtils.getString(context,
                "KEY_LASTEST_WIDGET_BACKGROUND", null);

        if (cachedBackground != null && !cachedBackground.equals("")) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            // The file is decoded and blurred before it becomes the background bitmap.
            views.setImageViewBitmap(R.id.widget_background, BitmapUtils.blur(BitmapUtils.decodeFile(cachedBackground), 2));

            // A partial update adds the background to what every instance of this widget shows.
            ComponentName componentName = new ComponentName(context, WidgetProvider.class);
            // getAppWidgetIds returns every placed instance of this provider; with none placed,
            // the update reaches nothing.
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), views);
            Log.e("TAG", "换肤完成");
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Each update broadcast restarts the alarm schedule, which also fires an immediate data
        // request when the app is configured.
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // 启动定期更新任务
        PeriodicRefreshReceiver.scheduleRefresh(context);

        // 更新页面上的天气数据
        if (!weatherLoaded) {
            // Runs only until updateWidget has succeeded on this object. The cached set from
            // WeatherDataManager fills the widget; a null cache leaves the widget as it is.
            WeatherDataManager manager = WeatherDataManager.getInstance(context);
            WeatherSetModel weatherSetModel = manager.getCachedWeather();
            if (weatherSetModel != null)
                updateWidget(context, AppWidgetManager.INVALID_APPWIDGET_ID, weatherSetModel);
        }

    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance is added; the refresh schedule starts here as well as in
        // onUpdate.
        super.onEnabled(context);

        EventLogger.log("添加桌面小部件");

        // 启动定期更新任务
        PeriodicRefreshReceiver.scheduleRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed: the client service is stopped and the alarm
        // cancelled before the superclass callback.
        EventLogger.log("移除桌面小部件");
        WeatherClientService.stop(context);

        // 取消定时更新天气数据
        PeriodicRefreshReceiver.cancelRefresh(context);

        super.onDisabled(context);
    }

    /**
     * Shows the spinner in place of the refresh icon and restarts the refresh schedule. After 5000
     * ms it swaps them back, whether or not data has arrived.
     */
    private void showRefreshProgress(final Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName appWidgetName = new ComponentName(context, WidgetProvider.class);
        views.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        views.setViewVisibility(R.id.progress, View.VISIBLE);

        // 启动定期更新任务
        PeriodicRefreshReceiver.scheduleRefresh(context);
        // Runs on the Timer's own thread, swaps the icon and spinner back and ends that thread.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName appWidgetName = new ComponentName(context, WidgetProvider.class);
                views.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                views.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(appWidgetName), views);
                // Cancelling after the single run ends the Timer's thread; without it, the idle
                // thread would stay alive.
                timer.cancel();
            }
        };
        // The restore is queued before the spinner is pushed below; only the 5 second delay
        // separates the two updates.
        timer.schedule(task, 5000);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(appWidgetName), views);
    }

    /**
     * Renders one weather set into every instance: current conditions, the temperature in the
     * configured unit, click bindings and up to four forecast rows. The appWidgetId argument is
     * not read.
     */
    public void updateWidget(Context context, int appWidgetId, WeatherSetModel defaultSet) {

        // A null set or model returns before weatherLoaded is set, so onUpdate keeps falling back
        // to the cache.
        if (defaultSet == null) return;

        WeatherModel weatherModel = defaultSet.getWeatherModel();
        if (weatherModel == null)
            return;


        // This is set before the config check, so a missing config still stops onUpdate's cache
        // fallback even though nothing is drawn.
        weatherLoaded = true;

        WeatherConfig weatherConfig = App.getInstance().getConfig();
        if (weatherConfig == null) return;     // 配置项不能为空

        ComponentName appWidgetName = new ComponentName(context, WidgetProvider.class);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        views.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        views.setViewVisibility(R.id.loading_error, View.GONE);
        views.setTextViewText(R.id.city, weatherModel.getCity());
        views.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());
        // A full update with the bare layout starts what the widget holds afresh; the background,
        // the clicks and these views are then added to it as partial updates.
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetName, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
        // This runs after the reset, so the saved background is layered onto the fresh layout
        // rather than wiped by it.
        applyCachedBackground(context);

        // The pixel size is used to draw the temperature as a bitmap in the TextStyleUtils
        // typeface rather than as plain text.
        int textSizePx = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);       //文字的默认size
        views.setImageViewResource(R.id.icon_weather, getWeatherIconResId(weatherModel.getWeatherIconID()));
        // Unit 0 selects getCurrentTemp; any other value selects the Fahrenheit getter. The (int)
        // cast truncates toward zero, so 21.7 shows as 21° and -3.6 as -3°. Locale.ENGLISH keeps
        // the digits ASCII.
        if (weatherConfig.getTemperatureUnit() == 0) {
            views.setImageViewBitmap(R.id.temp, BitmapUtils.createTextBitmap(context,
                    String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()),
                    TextStyleUtils.getTypeface(), textSizePx, Color.WHITE));
        } else {
            views.setImageViewBitmap(R.id.temp, BitmapUtils.createTextBitmap(context,
                    String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()),
                    TextStyleUtils.getTypeface(), textSizePx, Color.WHITE));
        }
        // bindClickActions pushes its own partial updates for the settings icon and the widget
        // click at once. The skin and refresh clicks go into views and reach the widget only with
        // the final update below.
        bindClickActions(context, views);
        WeatherDailyModel weatherDaily = defaultSet.getDailyModel();
        if (weatherDaily != null && weatherDaily.getWeathers() != null) {

            List<WeatherDailyModel.WeatherDailyInfo> list;

            // At most the first five daily entries are used; for example, seven entries give a
            // five-element subList view of the original list.
            if (weatherDaily.getWeathers().size() > 5) {
                list = weatherDaily.getWeathers().subList(0, 5);
            } else {
                list = weatherDaily.getWeathers();
            }
            // Clears earlier rows so that repeated updates do not stack forecast items.
            views.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < list.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo weatherDailyInfo = list.get(i);
                // Entry 0 only fills today's max/min text, and entries 1 to 4 become rows. Five
                // entries therefore give four rows, and a single entry gives none.
                if (i == 0) {
                    // 当天的最高/最低温度
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        views.setTextViewText(R.id.max_min,
                                String.format(Locale.ENGLISH, "%d°/%d°",
                                        (int) weatherDailyInfo.getTempMax(),
                                        (int) weatherDailyInfo.getTempMin()));
                    } else {
                        views.setTextViewText(R.id.max_min,
                                String.format(Locale.ENGLISH, "%d°/%d°",
                                        (int) weatherDailyInfo.getTempMaxFah(),
                                        (int) weatherDailyInfo.getTempMinFah()));

                    }
                    continue;
                }

                RemoteViews childViews = new RemoteViews(context.getPackageName(), R.layout.item);
                if (weatherConfig.getTemperatureUnit() == 0) {
                    childViews.setTextViewText(R.id.item_temp,
                            String.format(Locale.ENGLISH, "%d°/%d°",
                                    (int) weatherDailyInfo.getTempMax(),
                                    (int) weatherDailyInfo.getTempMin()));
                } else {
                    childViews.setTextViewText(R.id.item_temp,
                            String.format(Locale.ENGLISH, "%d°/%d°",
                                    (int) weatherDailyInfo.getTempMaxFah(),
                                    (int) weatherDailyInfo.getTempMinFah()));

                }
                // Each row shows the weekday from the entry's dt, its max/min in the configured
                // unit and its icon.
                childViews.setTextViewText(R.id.item_week,
                        DateFormatUtils.getWeekday(weatherDailyInfo.getDt()));
                childViews.setImageViewResource(R.id.item_weather,
                        getWeatherIconResId(weatherDailyInfo.getWeatherIconID()));
                views.addView(R.id.linearLayout, childViews);
            }
        }
        // One partial update adds all the changes collected above to every instance of this widget.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(appWidgetName), views);


    }

    /**
     * Maps the server's weather code to a drawable. Codes 1 to 19 have cases, several sharing an
     * icon: 11 to 14 and 19 all give rain, and 15, 17 and 18 give snow. Any other code, such as 0
     * or 20, falls back to clear.
     */
    public int getWeatherIconResId(int serverID) {
        int imageResource = R.mipmap.clear;
        switch (serverID) {
            case 1: {
                imageResource = R.mipmap.nt_clear;
                break;
            }
            case 2: {
                imageResource = R.mipmap.fewclouds;
                break;
            }
            case 3: {
                imageResource = R.mipmap.nt_fewclouds;
                break;
            }
            case 4: {
                imageResource = R.mipmap.scatteredclouds;
                break;
            }
            case 5: {
                imageResource = R.mipmap.nt_scatteredclouds;
                break;
            }
            case 6: {
                imageResource = R.mipmap.brokenclouds;
                break;
            }
            case 7: {
                imageResource = R.mipmap.brokenclouds;
                break;
            }
            case 8: {
                imageResource = R.mipmap.fog;
                break;
            }
            case 9: {
                imageResource = R.mipmap.fog;
                break;
            }
            case 10: {
                imageResource = R.mipmap.hazy;
                break;
            }
            case 11: {
                imageResource = R.mipmap.rain;
                break;
            }
            case 12: {
                imageResource = R.mipmap.rain;
                break;
            }
            case 13: {
                imageResource = R.mipmap.rain;
                break;
            }
            case 14: {
                imageResource = R.mipmap.rain;
                break;
            }
            case 15: {
                imageResource = R.mipmap.snow;
                break;
            }
            case 16: {
                imageResource = R.mipmap.tstorms;
                break;
            }
            case 17: {
                imageResource = R.mipmap.snow;
                break;
            }
            case 18: {
                imageResource = R.mipmap.snow;
                break;
            }
            case 19: {
                imageResource = R.mipmap.rain;
                break;
            }

            default: {
                imageResource = R.mipmap.clear;
                break;
            }
        }

        return imageResource;
    }

    /**
     * Launches the main app's entry activity. A missing launch intent makes addFlags throw, which
     * is caught and printed. NEW_TASK allows the start from a non-activity context.
     */
    public void startMainApp(Context context) {
        try {
            Intent intent = context.getPackageManager().
                    getLaunchIntentForPackage("com.brinedor.temperature.weather");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 使用默认的logo填充配置图标
    public void setupLogoWidget(Context context) {
        // The settings slot shows the app logo, and its click starts WeatherClientService with
        // CLICK_WIDGET, the same action the whole-widget click uses.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            Intent serviceIntent = new Intent(context, WeatherClientService.class);
            serviceIntent.setAction("com.brinedor.weather.widget.jellyfish.CLICK_WIDGET");
            // Every PendingIntent here uses request code 0 and the same service, so only the
            // action tells them apart. FLAG_UPDATE_CURRENT therefore keeps one PendingIntent per
            // action, and the clicks that use CLICK_WIDGET share one.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.iv_setting, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
    }

    // 用户填充主天气app的配置按钮到桌面小部件上
    public void setupSettingsButton(Context context) {
        // Replaces the logo with the settings icon and binds it to CLICK_SETTING on
        // WeatherClientService.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        Intent serviceIntent = new Intent(context, WeatherClientService.class);
        serviceIntent.setAction("com.brinedor.weather.widget.jellyfish.CLICK_SETTING");
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_setting, pendingIntent);
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
        EventLogger.log("点击设置按钮");
    }

    // 点击小部件后跳转到google play
    public void setupGooglePlayClick(Context context) {
        EventLogger.log("点击widget跳到googleplay");
        // Binds the whole widget area to CLICK_WIDGET. setupMainAppClick binds the identical
        // intent, so the click's destination is not decided here.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        try {
            Intent serviceIntent = new Intent(context, WeatherClientService.class);
            serviceIntent.setAction("com.brinedor.weather.widget.jellyfish.CLICK_WIDGET");
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.relativeLayout, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
    }

    // 点击小部件后进入主天气app
    public void setupMainAppClick(Context context) {

        EventLogger.log("点击widget进入主天气app");
        // Same binding as setupGooglePlayClick, but without the try/catch around the
        // PendingIntent.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        Intent serviceIntent = new Intent(context, WeatherClientService.class);
        serviceIntent.setAction("com.brinedor.weather.widget.jellyfish.CLICK_WIDGET");
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.relativeLayout, pendingIntent);
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
    }

    /**
     * Each helper call below sends its own partial update immediately, while the skin and refresh
     * PendingIntents are only set on the caller's views.
     */
    private void bindClickActions(Context context, RemoteViews views) {


        //是否安装了主app
        boolean mainAppInstalled = AppStateUtils.isMainAppInstalled(context);

        if (!mainAppInstalled) {//没有安装
            //把Logo放到设置部位
            setupLogoWidget(context);
        } else {//安装了
            //显示设置按钮
            setupSettingsButton(context);
        }
        if (!mainAppInstalled) {
            //点击widget是否到googleplay
            setupGooglePlayClick(context);
        } else {
            //点击widget是否到达主app
            setupMainAppClick(context);
        }

        // Skin and refresh clicks go through WeatherClientService with the CLICK_SKIN and
        // CLICK_REFRESH actions, the same action names onReceive handles.
        Intent skinIntent = new Intent(context, WeatherClientService.class);
        skinIntent.setAction("com.brinedor.weather.widget.jellyfish.CLICK_SKIN");
        PendingIntent skinPendingIntent = PendingIntent.getService(context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_skin, skinPendingIntent);

        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.brinedor.weather.widget.jellyfish.CLICK_REFRESH");
        PendingIntent refreshPendingIntent = PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_refresh, refreshPendingIntent);

    }
}
