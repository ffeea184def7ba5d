package com.brileno.confcalldialerstd;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Single-button widget that only joins the current conference call.
 */
public class WidgetMyConferenceCallSmallProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			 int[] appWidgetIds) {

      // Perform this loop procedure for each App Widget that belongs to this provider
      for (int i=0; i<appWidgetIds.length; i++) {
        int appWidgetId = appWidgetIds[i];

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_my_conference_call_small);

        Intent intentCallCurrentConfCall = new Intent(context, JoinCurrentCallActivity.class);
        // Same request code and extra-free intent as the larger widget's current-call button, so
        // both resolve to one PendingIntent.
        PendingIntent pendingIntentCallCurrentConfCall = PendingIntent.getActivity(context, 0, intentCallCurrentConfCall,
                PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.btnCurrentConfCall, pendingIntentCallCurrentConfCall);

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
      }
      super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
