package com.norlara.bluedvconnect;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class MyAppWidget extends AppWidgetProvider
{
    /**
     * Called in response to the ACTION_APPWIDGET_UPDATE broadcast when
     * this AppWidget provider is being asked to provide RemoteViews for a
     * set of AppWidgets.
     *
     * @param context          {@inheritDoc}
     * @param appWidgetManager {@inheritDoc}
     * @param appWidgetIds     {@inheritDoc}
     * @see AppWidgetProvider#onUpdate(Context, AppWidgetManager, int [])
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Log.d("widget", "onUpdate");
    }

    /**
     * Called in response to the ACTION_APPWIDGET_ENABLED broadcast when
     * the a AppWidget for this provider is instantiated.
     *
     * @param context the context
     */
    @Override
    public void onEnabled(Context context) {
        Log.d("widget", "onEnabled");
    }

    /**
     * Called in response to the ACTION_APPWIDGET_DISABLED broadcast, which
     * is sent when the last AppWidget instance for this provider is deleted.
     *
     * @param context the context
     */
    @Override
    public void onDisabled(Context context) {
        Log.d("widget", "onDisabled");
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

        Log.d("widget",""+intent.getAction());

        if ("com.norlara.bluedvconnect.UPDATE_CALL".equals(intent.getAction()))
        {
            String call = intent.getStringExtra("call");

            // Update the widget UI with the received data
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            updateAppWidget(context, appWidgetManager, call);
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, String call)
    {
        // Get the layout for the widget
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.my_app_widget);

        // Show the call in the widget
        views.setTextViewText(R.id.widget_Call, call);

        // Update all widgets of this provider
        ComponentName componentName = new ComponentName(context, MyAppWidget.class);
        appWidgetManager.updateAppWidget(componentName, views);
    }
}
