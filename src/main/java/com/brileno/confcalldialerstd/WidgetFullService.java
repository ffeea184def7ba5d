package com.brileno.confcalldialerstd;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

public class WidgetFullService extends RemoteViewsService {
    /**
     * Set by the last onGetViewFactory call. It is 0 until then.
     */
    private int appWidgetId;
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,  0);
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
