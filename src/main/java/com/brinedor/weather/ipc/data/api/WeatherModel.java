/*
 * Current conditions for one city, with a Celsius temperature and an icon code; it is Serializable
 * so WeatherSetModel can parcel it.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * 当前天气, 温度以摄氏度计
 */
public class WeatherModel implements Serializable {

    private final String city;
    private final String weatherDesc;
    private final double currentTemp;
    private final int weatherIconID;

    public WeatherModel(String city, String weatherDesc, double currentTemp, int weatherIconID) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.currentTemp = currentTemp;
        this.weatherIconID = weatherIconID;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    /**
     * Celsius to Fahrenheit in double arithmetic: 20 gives 180/5+32=68.
     */
    public double getCurrentTempFah() {
        return currentTemp * 9 / 5 + 32;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }
}
