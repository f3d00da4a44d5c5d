/*
 * Holds a multi-day forecast as a Serializable list of per-day entries, each with a Unix-seconds
 * day stamp, a Celsius high and low, and an icon code; Fahrenheit values are computed on request
 * and never stored.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * 每日天气预报, 温度以摄氏度计
 */
public class WeatherDailyModel implements Serializable {

    private final List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    /**
     * One forecast day; the widget maps weatherIconID to an icon picture, for example code 12 to
     * rain in WidgetTest's mapping.
     */
    public static class WeatherDailyInfo implements Serializable {

        /* 当天的Unix时间(秒) */
        private final long dt;
        private final double tempMax;
        private final double tempMin;
        private final int weatherIconID;

        public WeatherDailyInfo(long dt, double tempMax, double tempMin, int weatherIconID) {
            this.dt = dt;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.weatherIconID = weatherIconID;
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * tempMax is a double, so the expression stays floating point: 24 gives 24*9=216, then
         * 216/5=43.2, plus 32 is 75.2.
         */
        public double getTempMaxFah() {
            return tempMax * 9 / 5 + 32;
        }

        public double getTempMinFah() {
            return tempMin * 9 / 5 + 32;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
