/*
 * Home screen widget provider: on each update, every listed widget instance gets the widget layout
 * with a tap handler that opens MainActivity.
 */
package com.vellatia.searcheverything;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/*
 * Implementation of App Widget functionality.
 */
public class Widget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // a tap on the widget opens the search screen
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        // One PendingIntent serves every widget id, since each tap launches the same screen.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setOnClickPendingIntent(R.id.widgetSearch, open);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
