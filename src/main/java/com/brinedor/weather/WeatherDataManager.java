/*
 * Keeps the last weather set across process restarts. The set is parcelled, its bytes are
 * Base64-encoded, and the result is stored as one string in the widget's preferences through
 * PreferenceUtils. One lazily built instance per process holds the application context. Saving and
 * reading mirror each other, so stored data stays readable only while WeatherSetModel's write and
 * read order match.
 */
package com.brinedor.weather;

import android.content.Context;
import android.os.Parcel;
import android.util.Base64;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.util.PreferenceUtils;

/**
 * 保存最近一次收到的天气数据, 进程重启后仍可读取
 */
public class WeatherDataManager {

    private static final String KEY_CACHED_WEATHER = "KEY_CACHED_WEATHER";

    private static WeatherDataManager instance;

    private final Context context;

    private WeatherDataManager(Context context) {
        this.context = context;
    }

    public static synchronized WeatherDataManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the shared instance does not hold whichever
            // Service or Activity called first.
            instance = new WeatherDataManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Each call overwrites the previous set under the one key; the model must be non-null, as
     * writeToParcel is called on it directly.
     */
    public void saveWeather(WeatherSetModel weatherSetModel) {
        Parcel parcel = Parcel.obtain();
        weatherSetModel.writeToParcel(parcel, 0);
        PreferenceUtils.putString(context, KEY_CACHED_WEATHER,
                Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP));
        parcel.recycle();
    }

    public WeatherSetModel getCachedWeather() {
        String data = PreferenceUtils.getString(context, KEY_CACHED_WEATHER, null);
        if (data == null) return null;
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the read position at the end of the bytes, so without rewinding
        // createFromParcel would start reading past the data.
        parcel.setDataPosition(0);
        WeatherSetModel weatherSetModel = WeatherSetModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return weatherSetModel;
    }
}
