/*
 * Started service that carries out the widget's clicks and timed work, chosen by intent action in
 * onStartCommand. Weather is fetched by binding the main weather app's service, sending one
 * Messenger request and unbinding. The reply reaches a Handler on the main looper, which stores
 * any config in App, caches the set through WeatherDataManager and broadcasts it to the widget.
 * Alarm, refresh and skin actions are handed on to WidgetProvider as broadcasts. A screen on/off
 * receiver is registered in onCreate and unregistered in onDestroy, so it exists only while the
 * service runs.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.AppStateUtils;
import com.brinedor.weather.widget.util.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 小部件的后台服务: 处理点击和定时任务, 并向主天气app请求天气数据
 */
public class WeatherClientService extends Service {

    /* 主天气app的天气服务 */
    public static final String ACTION_WEATHER_SERVICE = "com.brinedor.temperature.weather.WEATHER_SERVICE";
    /* 请求天气数据的消息, 主天气app用同样的what回复 */
    public static final int MSG_REQUEST_WEATHER = 1;
    /**
     * Bundle key for the weather set, used both in the main app's reply and in the update
     * broadcast's extra.
     */
    public static final String KEY_DATA = "INTENT_KEY_DATA";
    /**
     * Bundle key for the WeatherConfig in the main app's reply.
     */
    public static final String KEY_CONFIG = "INTENT_KEY_CONFIG";

    private ScreenListenerReceiver screenListenerReceiver;

    // 接收主天气app的回复
    private final Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Every message is taken as a weather reply whatever its what; the main-looper Handler
            // runs this on the main thread, the same thread as onStartCommand.
            onWeatherReceived(msg.getData());
        }
    });

    /**
     * Starts the service, or reuses the running instance; the action decides what onStartCommand
     * does.
     */
    public static void sendAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 屏幕开关的广播只发给运行时注册的接收器
        screenListenerReceiver = new ScreenListenerReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenListenerReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenListenerReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a sticky service after killing its
        // process; START_STICKY asks for that recreation, which also brings back the screen
        // receiver.
        if (intent == null || intent.getAction() == null) return START_STICKY;

        // Actions not listed here are ignored; case labels must be compile-time constants.
        switch (intent.getAction()) {
            case "com.brinedor.weather.widget.jellyfishservice.REQUEST_WEATHER_DAT":
                requestWeather();
                break;
            // The periodic alarm and the refresh click are only forwarded; WidgetProvider receives
            // them as broadcasts with the same action.
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
            case "com.brinedor.weather.widget.jellyfish.CLICK_REFRESH":
                WidgetProvider.sendBroadcastAction(this, intent.getAction());
                break;
            case "com.brinedor.weather.widget.jellyfish.CLICK_SKIN":
                // The wallpaper is saved before the broadcast, so the file and its stored path
                // exist when the provider handles the skin click.
                saveWallpaper();
                WidgetProvider.sendBroadcastAction(this, intent.getAction());
                break;
            case "com.brinedor.weather.widget.jellyfish.CLICK_SETTING":
                // startMainApp is an instance method, so a WidgetProvider object is made just for
                // this call.
                new WidgetProvider().startMainApp(this);
                break;
            case "com.brinedor.weather.widget.jellyfish.CLICK_WIDGET":
                if (AppStateUtils.isMainAppInstalled(this)) {
                    new WidgetProvider().startMainApp(this);
                } else {
                    openStorePage();
                }
                break;
        }
        return START_STICKY;
    }

    // 绑定主天气app的服务, 连接后发送请求并解绑; 没有主天气app时绑定失败, 什么也不做
    private void requestWeather() {
        Intent intent = new Intent(ACTION_WEATHER_SERVICE).setPackage("com.brinedor.temperature.weather");
        bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // replyTo carries replyMessenger to the main app, which answers with the same
                // what.
                Message request = Message.obtain(null, MSG_REQUEST_WEATHER);
                request.replyTo = replyMessenger;
                try {
                    new Messenger(service).send(request);
                } catch (RemoteException e) {
                    // A failed send is only logged; the connection is still released below.
                    e.printStackTrace();
                }
                // Messenger.send is one-way, so the reply reaches replyMessenger on its own;
                // unbinding right after the send does not cancel it.
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private void onWeatherReceived(Bundle data) {
        // Without this class loader the Bundle could not find this app's WeatherSetModel class
        // when unparcelling.
        data.setClassLoader(getClassLoader());
        WeatherConfig config = (WeatherConfig) data.getSerializable(KEY_CONFIG);
        // A reply without a config keeps the current one.
        if (config != null) App.getInstance().setConfig(config);
        WeatherSetModel weatherSetModel = data.getParcelable(KEY_DATA);
        // The set is cached before the broadcast, so anything that later redraws from
        // WeatherDataManager sees this same set.
        WeatherDataManager.getInstance(this).saveWeather(weatherSetModel);

        Intent intent = new Intent("com.brinedor.weather.widget.jellyfish.ACTION_UPDATE_WEATHER");
        // Receivers read the set back from this extra with KEY_DATA.
        intent.putExtra(KEY_DATA, weatherSetModel);
        sendBroadcast(intent);
    }

    // 保存当前壁纸, 小部件换肤时读取
    private void saveWallpaper() {
        Bitmap wallpaper = ((BitmapDrawable) WallpaperManager.getInstance(this).getDrawable()).getBitmap();
        // A fixed file name in private storage, so each skin click overwrites the previous
        // picture.
        File file = new File(getFilesDir(), "widget_background.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            wallpaper.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The path is stored only after compress has returned without throwing.
            PreferenceUtils.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openStorePage() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.brinedor.temperature.weather"));
            // Starting an activity from a Service needs a new task; without this flag
            // startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
