package com.brinedor.weather.widget.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Home-screen stand-in: the widget host's part of AppWidgetManager that Robolectric lacks. An update
 * by provider applies the views to each placed instance of it, a partial update adds them to what the
 * instance holds, as the system merges them, and a placed instance can be removed.
 */
@Implements(AppWidgetManager.class)
public class HomeScreenAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        Map<Integer, ?> widgetInfos = ReflectionHelpers.getField(this, "widgetInfos");
        for (int appWidgetId : appWidgetIds) {
            RemoteViews held = ReflectionHelpers.getField(widgetInfos.get(appWidgetId), "lastRemoteViews");
            if (held == null) {
                updateAppWidget(appWidgetId, views);
            } else {
                held.mergeRemoteViews(views);
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
            }
        }
    }

    public void deleteWidget(int appWidgetId) {
        Map<Integer, ?> widgetInfos = ReflectionHelpers.getField(this, "widgetInfos");
        widgetInfos.remove(appWidgetId);
    }
}
