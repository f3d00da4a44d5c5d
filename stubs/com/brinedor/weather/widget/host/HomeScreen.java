package com.brinedor.weather.widget.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the home screen and the system parts that Robolectric lacks: it places and removes
 * the widget, runs the service that the app starts (on one controller) and stops, fires the alarm
 * and hands the app its system broadcasts. Make it before the main-app stand-in is installed: it
 * starts with no main app, whose bind action is then unbindable.
 */
public class HomeScreen {

    public final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
    private final HomeScreenAppWidgetManager widgets = Shadow.extract(appWidgetManager);
    private ServiceController<WeatherClientService> service;
    private int startId;

    public HomeScreen() {
        // Robolectric keeps static fields from test to test; a new process has none.
        ReflectionHelpers.setStaticField(WeatherDataManager.class, "instance", null);
        shadowOf(app).declareActionUnbindable(WeatherClientService.ACTION_WEATHER_SERVICE);
    }

    /** Places a widget: APPWIDGET_ENABLED on the first instance, then APPWIDGET_UPDATE. */
    public int place() {
        int appWidgetId = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        runServices();
        return appWidgetId;
    }

    /** Removes a widget: APPWIDGET_DELETED, then APPWIDGET_DISABLED after the last one. */
    public void remove(int appWidgetId) {
        widgets.deleteWidget(appWidgetId);
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}));
        if (appWidgetManager.getAppWidgetIds(new ComponentName(app, WidgetProvider.class)).length == 0) {
            new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        }
        runServices();
    }

    public View view(int appWidgetId) {
        return widgets.getViewFor(appWidgetId);
    }

    /** The home screen draws the widget anew from what it holds, as after a rotation. */
    public View redraw(int appWidgetId) {
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(appWidgetId);
        return view(appWidgetId);
    }

    public void click(int appWidgetId, int viewId) {
        view(appWidgetId).findViewById(viewId).performClick();
        runServices();
    }

    public void fireAlarm() throws Exception {
        shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
        runServices();
    }

    /** Hands PACKAGE_ADDED or PACKAGE_REMOVED with its package: data to InstallationReceiver. */
    public void packageBroadcast(String action, String packageName) {
        new InstallationReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + packageName)));
        runServices();
    }

    public void screenOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        runServices();
    }

    /** Runs the main looper and every start and stop of the app's service until none is left. */
    public void runServices() {
        ShadowApplication system = shadowOf(app);
        boolean ran = true;
        while (ran) {
            shadowOf(Looper.getMainLooper()).idle();
            ran = false;
            Intent intent;
            while ((intent = system.getNextStartedService()) != null) {
                // Bind intents are recorded here too; they are not this app's.
                if (intent.getComponent() == null
                        || !app.getPackageName().equals(intent.getComponent().getPackageName())) continue;
                if (service == null) service = Robolectric.buildService(WeatherClientService.class).create();
                service.withIntent(intent).startCommand(0, ++startId);
                ran = true;
            }
            if (system.getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
                ran = true;
            }
        }
    }

    public static String text(View widget, int viewId) {
        return ((TextView) widget.findViewById(viewId)).getText().toString();
    }

    /** The entry name of the resource that an image view shows, such as "rain". */
    public static String icon(View widget, int viewId) {
        int resId = shadowOf(((ImageView) widget.findViewById(viewId)).getDrawable()).getCreatedFromResId();
        return widget.getResources().getResourceEntryName(resId);
    }
}
