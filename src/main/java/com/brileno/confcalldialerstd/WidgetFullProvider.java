package com.brileno.confcalldialerstd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixneria.ccd.GenericHelper;

import java.util.Calendar;

/**
 * Full widget provider. It schedules the repeating list refresh and wires the buttons and the
 * event list.
 */
public class WidgetFullProvider extends AppWidgetProvider {

    private static final String TAG = "WidgetFullProvider";
    public static final String ACTION_UPDATE = "ACTION_UPDATE";
    private PendingIntent service = null;
    /**
     * In minutes.
     */
    public final static int DEFAULT_WIDGET_REFRESH_TIME = 5;
    /**
     * When set, the next onUpdate cancels the refresh alarm and schedules a new one with the current
     * interval, then clears the flag.
     */
    public static boolean refreshTimeUpdated = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {


        if (refreshTimeUpdated) {
            final AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            m.cancel(PendingIntent.getService(context, 0, new Intent(context, WidgetFullService.class), 0));
            service = null;
            refreshTimeUpdated = false;
        }

        if (service == null) {
            Intent intentToService = new Intent(context, WidgetFullService.class);
            // Request code 0 with this intent replaces any existing PendingIntent for the service
            // rather than reusing it.
            PendingIntent servicePendingIntent = PendingIntent.getService(
                    context, 0, intentToService,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The preference is in minutes. The default 5 gives 5*60*1000 = 300000 ms. The product
            // is computed in int, so only values up to 35791 minutes fit.
            long timeInterval = GenericHelper.getIntPreferenceValue(context, "widget_refresh_time", DEFAULT_WIDGET_REFRESH_TIME) * 60 * 1000;
            // The first run fires immediately. RTC_WAKEUP wakes the device for each run.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), timeInterval, servicePendingIntent);
        }


        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            Log.d(TAG, "onUpdate of widget:" + appWidgetId);
            // Create an Intent to launch MyConfCallActivity
            Intent intent = new Intent(context, MyConfCallActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_full);
            views.setOnClickPendingIntent(R.id.widgetFullButtonMyConferenceCall, pendingIntent);

            Intent intentRefreshButton = new Intent(context, WidgetFullRefreshActivity.class);
            PendingIntent pendingIntentRefreshButton = PendingIntent.getActivity(context, 0, intentRefreshButton, 0);
            views.setOnClickPendingIntent(R.id.widgetFullButtonRefresh, pendingIntentRefreshButton);

            // Set up the collection
            Intent intentService = new Intent(context, WidgetFullService.class);
            // Add the app widget ID to the intent extras.
            intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Intent equality ignores extras. Encoding the intent as its data URI keeps adapters
            // for different widget ids apart.
            intentService.setData(Uri.parse(intentService.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.eventListWidget, intentService);
            views.setEmptyView(R.id.eventListWidget, R.id.eventListEmpty);

            // Set up the click listener template pending intent
            Intent intentTemplate = new Intent(context, WidgetFullClickHandler.class);
            // Each row's fill-in intent from WidgetFullRemoteViewFactory supplies "confCode" and
            // the event id on top of this template.
            intentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);

            // Set up the pending intent template
            PendingIntent pendingIntentTemplate
                    = PendingIntent.getActivity(context, 0, intentTemplate,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.eventListWidget, pendingIntentTemplate);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Called when the first instance is placed. It schedules the same alarm as onUpdate; onDisabled
     * cancels it through the same service intent.
     */
    @Override
    public void onEnabled(Context context) {
        Intent intentToService = new Intent(context, WidgetFullService.class);
        PendingIntent servicePendingIntent = PendingIntent.getService(
                context, 0, intentToService,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        long timeInterval = GenericHelper.getIntPreferenceValue(context, "widget_refresh_time", DEFAULT_WIDGET_REFRESH_TIME)*60*1000;
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), timeInterval, servicePendingIntent);
    }

    @Override
    public void onDisabled(Context context) {
        final AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        m.cancel(PendingIntent.getService(context, 0, new Intent(context, WidgetFullService.class), 0));
    }
}
