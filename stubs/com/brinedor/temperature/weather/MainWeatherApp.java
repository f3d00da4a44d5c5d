package com.brinedor.temperature.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

/**
 * Stand-in for the main weather app (com.brinedor.temperature.weather), which can't be had here.
 * It has no weather of its own: it holds the set and the config that its caller gives it. While
 * installed it is known to the PackageManager with a launcher activity and serves a Messenger for
 * WeatherClientService's bind intent, which answers each request to its replyTo with the set and
 * the config.
 */
public class MainWeatherApp {

    public static final String PACKAGE = "com.brinedor.temperature.weather";
    private static final ComponentName LAUNCHER = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");

    private final Application app = RuntimeEnvironment.getApplication();
    private WeatherSetModel weather;
    private WeatherConfig config;

    private final Messenger weatherService = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message request) {
            Message reply = Message.obtain(null, WeatherClientService.MSG_REQUEST_WEATHER);
            reply.getData().putParcelable(WeatherClientService.KEY_DATA, weather);
            reply.getData().putSerializable(WeatherClientService.KEY_CONFIG, config);
            try {
                request.replyTo.send(reply);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    });

    public MainWeatherApp(WeatherSetModel weather, WeatherConfig config) {
        give(weather, config);
    }

    public void give(WeatherSetModel weather, WeatherConfig config) {
        this.weather = weather;
        this.config = config;
    }

    public void install() throws Exception {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        packageManager.installPackage(info);
        packageManager.addActivityIfNotPresent(LAUNCHER);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(LAUNCHER, launcher);
        unbindableActions().remove(WeatherClientService.ACTION_WEATHER_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(PACKAGE, PACKAGE + ".WeatherService"), weatherService.getBinder());
    }

    public void remove() {
        shadowOf(app.getPackageManager()).deletePackage(PACKAGE);
        unbindableActions().add(WeatherClientService.ACTION_WEATHER_SERVICE);
    }

    private static List<String> unbindableActions() {
        return ((ShadowInstrumentation) Shadow.extract(ShadowInstrumentation.getInstrumentation()))
                .getUnbindableActions();
    }
}
