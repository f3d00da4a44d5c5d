/*
 * Application that keeps the process-wide instance and the active WeatherConfig in memory only.
 * Until WeatherClientService stores a config from the main app's reply, and again after every
 * process restart, the unit is 0, which means Celsius.
 */
package com.brinedor.weather.widget;

import android.app.Application;

import com.brinedor.weather.ipc.data.WeatherConfig;

/**
 * 小部件的Application, 持有当前生效的配置
 */
public class App extends Application {

    private static App instance;

    private WeatherConfig config;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 主天气app传来配置之前使用摄氏度
        config = new WeatherConfig(0);
    }

    public static App getInstance() {
        return instance;
    }

    public WeatherConfig getConfig() {
        return config;
    }

    public void setConfig(WeatherConfig config) {
        this.config = config;
    }
}
