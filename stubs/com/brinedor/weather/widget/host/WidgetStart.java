package com.brinedor.weather.widget.host;

import static com.brinedor.weather.widget.host.HomeScreen.icon;
import static com.brinedor.weather.widget.host.HomeScreen.text;

import android.view.View;
import android.view.ViewGroup;

import com.brinedor.temperature.weather.MainWeatherApp;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: boots the app from its manifest, installs the main-app stand-in with a sample set,
 * places the widget and prints what it shows. Run with `mvn -q test -Dtest=WidgetStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetStart {

    @Test
    public void start() throws Exception {
        HomeScreen home = new HomeScreen();
        long today = System.currentTimeMillis() / 1000;
        List<WeatherDailyInfo> days = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            days.add(new WeatherDailyInfo(today + i * 86400L, 24.5 - i, 15.2 - i, 2 + 4 * i));
        }
        new MainWeatherApp(new WeatherSetModel(new WeatherModel("Lisbon", "Few clouds", 21.8, 2),
                new WeatherDailyModel(days)), new WeatherConfig(0)).install();

        View widget = home.view(home.place());
        System.out.println("city:        " + text(widget, R.id.city));
        System.out.println("description: " + text(widget, R.id.weather_des));
        System.out.println("icon:        " + icon(widget, R.id.icon_weather));
        System.out.println("high/low:    " + text(widget, R.id.max_min));
        ViewGroup rows = widget.findViewById(R.id.linearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("forecast:    " + text(row, R.id.item_week) + "  "
                    + text(row, R.id.item_temp) + "  " + icon(row, R.id.item_weather));
        }
        System.out.println("settings:    " + icon(widget, R.id.iv_setting));
        System.out.println("loading text hidden: "
                + (widget.findViewById(R.id.loading_error).getVisibility() == View.GONE));
    }
}
