/*
 * Reacts to package install and removal broadcasts for the main weather app package. Both cases
 * broadcast a widget action so WidgetProvider can rebind its buttons. An install also launches the
 * main app and starts the periodic weather refresh. Other packages and other actions have no
 * effect.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.AppStateUtils;

/**
 * 系统安装的广播接收器
 * 用于进行主应用是否安装的检查
 */

public class InstallationReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry the package as a package: URI; without that data there is
        // nothing to match, so the broadcast is ignored.
        if (intent == null || intent.getData() == null) return;
        String action = intent.getAction();

        // For a URI such as package:com.example.app, the scheme-specific part is com.example.app.
        String packageName = intent.getData().getSchemeSpecificPart();

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    EventLogger.log("激活天气主app");

                    WidgetProvider.sendBroadcastAction(context,
                            "com.brinedor.weather.widget.jellyfish.INSTALLED_MAINAPP");
                    if (AppStateUtils.isMainAppInstalled(context)) {
                        PackageManager packageManager = context.getPackageManager();
                        try {
                            // If the package has no launchable activity, the launch intent is null
                            // and addFlags throws. The empty catch swallows that, so the refresh
                            // scheduling below still runs.
                            Intent launchIntent = packageManager
                                    .getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            // NEW_TASK is needed to start an activity from a receiver's context.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(launchIntent);
                        } catch (Exception e) {

                        }

                        //启动定时更新天气任务
                        PeriodicRefreshReceiver.scheduleRefresh(context);
                    }
                }

                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    EventLogger.log("移除主天气app");
                    WidgetProvider.sendBroadcastAction(context,
                            "com.brinedor.weather.widget.jellyfish.REMOVE_MAINAPP");
                }

                break;
        }
    }
}
