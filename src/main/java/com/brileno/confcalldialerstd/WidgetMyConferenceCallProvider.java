package com.brileno.confcalldialerstd;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Two-button widget: open the user's own conference call or join the current one.
 */
public class WidgetMyConferenceCallProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			 int[] appWidgetIds) {

      // Perform this loop procedure for each App Widget that belongs to this provider
      for (int i=0; i<appWidgetIds.length; i++) {
        int appWidgetId = appWidgetIds[i];

	// Create an Intent to launch MyConfCallActivity
	Intent intent = new Intent(context, MyConfCallActivity.class);
	// Tells MyConfCallActivity that the widget's own-call button started it.
	intent.putExtra("btnPressed", "myConfCallBtn");
	// Request code 0 gives all instances one shared PendingIntent per target. FLAG_UPDATE_CURRENT
	// refreshes its extras on each update.
	PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
								PendingIntent.FLAG_UPDATE_CURRENT);

	// Get the layout for the App Widget and attach an on-click listener
	// to the button
	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_my_conference_call);
	views.setOnClickPendingIntent(R.id.btnMyConferenceCall, pendingIntent);

  // This intent has no extras, so its PendingIntent equals the one the small widget builds.
  Intent intentCallCurrentConf = new Intent(context, JoinCurrentCallActivity.class);
  PendingIntent pendingIntentCallCurrentCall = PendingIntent.getActivity(context, 0, intentCallCurrentConf,
          PendingIntent.FLAG_UPDATE_CURRENT);
  views.setOnClickPendingIntent(R.id.btnCurrentConfCall, pendingIntentCallCurrentCall);

	// Tell the AppWidgetManager to perform an update on the current app widget
	appWidgetManager.updateAppWidget(appWidgetId, views);
      }
      super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
