package com.brinedor.weather.widget.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Home-screen stand-in: the widget host's part of AppWidgetManager that Robolectric lacks. An update
 * by provider applies the views to each placed instance of it, and a placed instance can be removed.
 */
@Implements(AppWidgetManager.class)
public class HomeScreenAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    public void deleteWidget(int appWidgetId) {
        Map<Integer, ?> widgetInfos = ReflectionHelpers.getField(this, "widgetInfos");
        widgetInfos.remove(appWidgetId);
    }
}
