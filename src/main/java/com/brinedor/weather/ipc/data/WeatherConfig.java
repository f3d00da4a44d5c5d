/*
 * Holds the main weather app's temperature unit; being Serializable lets it travel in a Bundle,
 * where WeatherClientService reads it with getSerializable.
 */
package com.brinedor.weather.ipc.data;

import java.io.Serializable;

/**
 * 主天气app的设置
 */
public class WeatherConfig implements Serializable {

    /* 0: 摄氏度, 其他: 华氏度 */
    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
