/*
 * Supplies the full widget's list factory and refreshes the list when started directly.
 * WidgetFullRefreshActivity and the repeating alarm set in WidgetFullProvider start it.
 * onStartCommand then notifies every placed full widget, so each factory's onDataSetChanged
 * reloads.
 */
package com.brileno.confcalldialerstd;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

public class WidgetFullService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each request builds a fresh factory with its own event list.
        return(new WidgetFullRemoteViewFactory(getApplicationContext(), intent));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("WidgetFullService", "onStartCommand");
        // Every placed full widget is told to reload. That reload reaches the factory's
        // onDataSetChanged.
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        manager.notifyAppWidgetViewDataChanged(
                manager.getAppWidgetIds(new ComponentName(this, WidgetFullProvider.class)), R.id.eventListWidget);
        return super.onStartCommand(intent, flags, startId);
    }
}
