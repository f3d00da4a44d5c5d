/*
 * Robolectric tests that run the widget end to end. home places, clicks, redraws and removes
 * widgets and sends alarms, screen-on and package broadcasts. mainApp plays the main weather app
 * and answers each weather request with the set and config it was last given. Most tests install
 * mainApp first so the widget's requests are answered; the others draw from a set stored directly
 * with WeatherDataManager, or check what happens without one.
 */
package com.brinedor.weather.widget;

import static com.brinedor.weather.widget.host.HomeScreen.icon;
import static com.brinedor.weather.widget.host.HomeScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinedor.temperature.weather.MainWeatherApp;
import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.host.HomeScreen;
import com.brinedor.weather.widget.host.HomeScreenWallpaperManager;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /* Thursday 2026-01-01 12:00 UTC, in Unix seconds */
    private static final long THURSDAY = 1767268800L;

    private final HomeScreen home = new HomeScreen();
    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh host and
     * a main app holding Lisbon at 20 degrees with three days, in Celsius, not yet installed.
     */
    private final MainWeatherApp mainApp = new MainWeatherApp(set("Lisbon", 20, 3), new WeatherConfig(0));

    /** A set whose day i has the high 25-i and the low 15-i, and the weather code 11+i. */
    private static WeatherSetModel set(String city, double temp, int days) {
        List<WeatherDailyInfo> list = new ArrayList<>();
        // Day 1, for example, is one day after THURSDAY, with high 24, low 14 and code 12; the
        // current weather is always Rain with code 16.
        for (int i = 0; i < days; i++) list.add(new WeatherDailyInfo(THURSDAY + i * 86400L, 25 - i, 15 - i, 11 + i));
        return new WeatherSetModel(new WeatherModel(city, "Rain", temp, 16), new WeatherDailyModel(list));
    }

    @Test
    public void placingSetsTheAlarmAndRequestsWeather() throws Exception {
        mainApp.install();
        View widget = home.view(home.place());
        // Placing the widget alone schedules the refresh alarm.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(home.app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // 30*60*1000 is 1,800,000 ms, a repeat every half hour.
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
        // The alarm's PendingIntent starts WeatherClientService directly with the periodic action
        // rather than broadcasting it.
        Intent operation = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WeatherClientService.class.getName(), operation.getComponent().getClassName());
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, operation.getAction());
        // Lisbon on screen shows that placing also fetched weather from the main app.
        assertEquals("Lisbon", text(widget, R.id.city));
    }

    @Test
    public void drawsTheMainAppsSetInItsUnitWithFourRowsAtMost() throws Exception {
        // Unit 1 selects Fahrenheit, as any non-zero unit does.
        mainApp.give(set("Porto", 20, 6), new WeatherConfig(1));
        mainApp.install();
        View widget = home.view(home.place());
        assertEquals("Porto", text(widget, R.id.city));
        assertEquals("Rain", text(widget, R.id.weather_des));
        // The current code 16 maps to the thunderstorm icon.
        assertEquals("tstorms", icon(widget, R.id.icon_weather));
        // The header shows day 0's high and low, not the current temperature: 25 and 15 become 77
        // and 59.
        assertEquals("77°/59°", text(widget, R.id.max_min));
        assertEquals(View.GONE, widget.findViewById(R.id.loading_error).getVisibility());
        ViewGroup rows = widget.findViewById(R.id.linearLayout);
        // Six days were given, but only four rows are drawn, starting with day 1.
        assertEquals(4, rows.getChildCount());
        View friday = rows.getChildAt(0);
        assertEquals("Fri", text(friday, R.id.item_week));
        // Day 1's 24 and 14 become 75.2 and 57.2 and show truncated as 75 and 57.
        assertEquals("75°/57°", text(friday, R.id.item_temp));
        assertEquals("rain", icon(friday, R.id.item_weather));
        // The fourth row is day 4, whose code 15 maps to snow.
        assertEquals("snow", icon(rows.getChildAt(3), R.id.item_weather));
    }

    @Test
    public void theAlarmDrawsANewerSet() throws Exception {
        mainApp.install();
        View widget = home.view(home.place());
        mainApp.give(set("Faro", 20, 3), new WeatherConfig(0));
        // The view taken before the alarm is read again after it and now shows Faro.
        home.fireAlarm();
        assertEquals("Faro", text(widget, R.id.city));
    }

    @Test
    public void refreshShowsTheSpinnerForFiveSecondsAndRequestsWeather() throws Exception {
        mainApp.install();
        int id = home.place();
        View widget = home.view(id);
        mainApp.give(set("Faro", 20, 3), new WeatherConfig(0));
        home.click(id, R.id.iv_refresh);
        // Right after the click the refresh button is hidden and the spinner is shown, while the
        // new set is already drawn.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.iv_refresh).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.progress).getVisibility());
        assertEquals("Faro", text(widget, R.id.city));
        // 5.5 s covers the five-second spinner with a half-second margin.
        Thread.sleep(5500);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.progress).getVisibility());
        // A full redraw also shows Faro, so the new set was kept, not only drawn.
        assertEquals("Faro", text(home.redraw(id), R.id.city));
    }

    @Test
    public void skinPutsABlurredWallpaperIntoTheBackground() throws Exception {
        // Left half red, right half blue: the corner's clipped 3x4 box holds 8 red and 4 blue.
        int[] pixels = new int[16];
        // In a row-major 4x4 image i%4 is the column, so columns 0 and 1 are red and columns 2 and
        // 3 are blue.
        for (int i = 0; i < 16; i++) pixels[i] = i % 4 < 2 ? 0xFFFF0000 : 0xFF0000FF;
        HomeScreenWallpaperManager.setWallpaper(new BitmapDrawable(home.app.getResources(),
                Bitmap.createBitmap(pixels, 4, 4, Bitmap.Config.ARGB_8888)));
        mainApp.install();
        int id = home.place();
        home.click(id, R.id.iv_skin);
        assertEquals("Lisbon", text(home.redraw(id), R.id.city));
        // A weather update keeps the background.
        home.fireAlarm();
        Bitmap background = ((BitmapDrawable) ((ImageView) home.redraw(id)
                .findViewById(R.id.widget_background)).getDrawable()).getBitmap();
        // A width of 4 shows the background is not scaled.
        assertEquals(4, background.getWidth());
        // Red is 8*255/12=170 (0xAA) and blue is 4*255/12=85 (0x55), with green 0 and alpha 0xFF.
        assertEquals(0xFFAA0055, background.getPixel(0, 0));
    }

    @Test
    public void settingsOpensTheMainApp() throws Exception {
        mainApp.install();
        int id = home.place();
        home.redraw(id);
        // install registered a launcher activity for the main package, and the settings click
        // starts it with ACTION_MAIN.
        home.click(id, R.id.iv_setting);
        Intent started = shadowOf(home.app).getNextStartedActivity();
        assertEquals(MainWeatherApp.PACKAGE, started.getComponent().getPackageName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
    }

    @Test
    public void widgetClickWithoutTheMainAppOpensTheStorePage() {
        // The main app is never installed here, so the set is stored directly to give the widget
        // something to draw.
        WeatherDataManager.getInstance(home.app).saveWeather(set("Lisbon", 20, 3));
        int id = home.place();
        home.click(id, R.id.relativeLayout);
        Intent started = shadowOf(home.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.brinedor.temperature.weather", started.getDataString());
    }

    @Test
    public void installingTheMainAppShowsSettingsLaunchesItAndRequestsWeather() throws Exception {
        // The widget is placed before the main app exists; the package-added broadcast brings the
        // settings icon, the launch and the first weather.
        int id = home.place();
        mainApp.install();
        home.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MainWeatherApp.PACKAGE);
        View widget = home.redraw(id);
        assertEquals("icon_settings", icon(widget, R.id.iv_setting));
        assertEquals(MainWeatherApp.PACKAGE, shadowOf(home.app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("Lisbon", text(widget, R.id.city));
    }

    @Test
    public void removingTheMainAppPutsTheLogoIntoTheSettingsSlot() throws Exception {
        mainApp.install();
        int id = home.place();
        // Only the package is removed; the Lisbon set already drawn stays.
        mainApp.remove();
        home.packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, MainWeatherApp.PACKAGE);
        View widget = home.redraw(id);
        // Without the main app the settings slot shows the logo instead of icon_settings.
        assertEquals("weather_logo", icon(widget, R.id.iv_setting));
        assertEquals("Lisbon", text(widget, R.id.city));
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() throws Exception {
        mainApp.install();
        View widget = home.view(home.place());
        mainApp.give(set("Faro", 20, 3), new WeatherConfig(0));
        // The placement's own fetch does not keep the first screen-on from refreshing.
        home.screenOn();
        assertEquals("Faro", text(widget, R.id.city));
        mainApp.give(set("Porto", 20, 3), new WeatherConfig(0));
        home.screenOn();
        // A second screen-on right away fetches nothing, so Porto is never drawn.
        assertEquals("Faro", text(widget, R.id.city));
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndCancelsTheAlarm() throws Exception {
        mainApp.install();
        home.remove(home.place());
        // WeatherClientService registers this receiver in onCreate and drops it in onDestroy, so
        // none left registered points to the service having stopped.
        assertEquals(0, shadowOf(home.app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals(0, shadowOf(home.app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof ScreenListenerReceiver).count());
    }

    @Test
    public void afterARestartTheStoredSetIsDrawnInCelsiusTruncatedTowardZero() {
        List<WeatherDailyInfo> days = new ArrayList<>();
        // A high of 3.9 and a low of -0.5 show which way values are rounded.
        days.add(new WeatherDailyInfo(THURSDAY, 3.9, -0.5, 1));
        WeatherDataManager.getInstance(home.app).saveWeather(new WeatherSetModel(
                new WeatherModel("Oslo", "Clear", -0.5, 1), new WeatherDailyModel(days)));
        // A new process has no manager in memory: the set comes from the app's storage.
        ReflectionHelpers.setStaticField(WeatherDataManager.class, "instance", null);
        // The main app is not installed, so the widget can only draw the stored set.
        View widget = home.view(home.place());
        assertEquals("Oslo", text(widget, R.id.city));
        // 3.9 shows as 3 and -0.5 as 0, truncation toward zero rather than floor, which would give
        // -1; no config was received, so the unit is App's default Celsius.
        assertEquals("3°/0°", text(widget, R.id.max_min));
        // Code 1 maps to the clear-night icon.
        assertEquals("nt_clear", icon(widget, R.id.icon_weather));
    }

    @Test
    public void iconMapping() {
        WidgetProvider provider = new WidgetProvider();
        int[][] groups = {{1, R.mipmap.nt_clear}, {3, R.mipmap.nt_fewclouds}, {5, R.mipmap.nt_scatteredclouds},
                {11, R.mipmap.rain}, {12, R.mipmap.rain}, {13, R.mipmap.rain}, {14, R.mipmap.rain},
                {19, R.mipmap.rain}, {15, R.mipmap.snow}, {17, R.mipmap.snow}, {18, R.mipmap.snow},
                {16, R.mipmap.tstorms}, {0, R.mipmap.clear}, {20, R.mipmap.clear}, {-1, R.mipmap.clear}};
        // Codes outside the listed groups, here 0, 20 and -1, fall back to the plain clear icon.
        for (int[] code : groups) assertEquals("code " + code[0], code[1], provider.getWeatherIconResId(code[0]));
    }

    @Test
    public void broadcastsWithoutTheirDataAreIgnored() throws Exception {
        mainApp.install();
        // No widget is placed: the alarm requests nothing.
        home.app.sendBroadcast(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
        // Delivers the queued broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home.app).getNextStartedService());
        // Another package's install starts nothing.
        home.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        assertNull(shadowOf(home.app).getNextStartedActivity());
        // An update without its set draws nothing.
        mainApp.remove();
        int id = home.place();
        // This update broadcast carries no KEY_DATA extra.
        home.app.sendBroadcast(new Intent("com.brinedor.weather.widget.jellyfish.ACTION_UPDATE_WEATHER"));
        home.runServices();
        // With no set to draw, the loading error stays visible.
        assertEquals(View.VISIBLE, home.view(id).findViewById(R.id.loading_error).getVisibility());
    }
}
