/*
 * Feeds rows of the full widget's event list from an EventEntries collection held by each factory.
 * onCreate loads the entries and onDataSetChanged reloads them when WidgetFullService signals a
 * change. getCount and getViewAt read that loaded list, so they rely on onCreate having run first.
 * Each row carries a fill-in intent that WidgetFullClickHandler reads when the row is tapped.
 */
package com.brileno.confcalldialerstd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ixneria.ccd.bean.EventEntries;
import com.ixneria.ccd.bean.EventEntry;

class WidgetFullRemoteViewFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = "WidgetFullRemVFact";

    private Context context = null;
    private EventEntries eventEntries;

    /**
     * The intent is not kept, so every widget gets the same rows.
     */
    public WidgetFullRemoteViewFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return eventEntries.eventEntries.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        Log.d(TAG, "getViewAt " + position);
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.event_row_widget);
        // An empty list yields a blank row instead of indexing into it.
        if(eventEntries.eventEntries.size() == 0){
            return rv;
        }
        EventEntry eventEntry = eventEntries.eventEntries.get(position);
        rv.setTextViewText(R.id.subject, eventEntry.subject);
        rv.setTextViewText(R.id.timeFrom, EventListItemAdapter.sdf.format(eventEntry.timeFrom));
        // A non-empty code shows its label and a call icon. An empty code shows a calendar icon,
        // matching the calendar path in WidgetFullClickHandler.
        if (!"".equals(eventEntry.confCodeRetrieved)) {
            String confCodeText = context.getResources().getString(R.string.activity_main_item_conf_code) + eventEntry.confCodeRetrieved;
            rv.setTextViewText(R.id.confCodeText, confCodeText);
            rv.setImageViewResource(R.id.callImage, R.drawable.ic_call);
        } else {
            rv.setTextViewText(R.id.confCodeText, "");
            rv.setImageViewResource(R.id.callImage, R.drawable.ic_date_range);
        }

        Intent intent = new Intent();
        Bundle extras = new Bundle();
        // An empty code is passed through unchanged, because WidgetFullClickHandler uses exactly
        // "" to choose the calendar path.
        extras.putString("confCode", eventEntry.confCodeRetrieved);
        extras.putString(WidgetFullClickHandler.EVENT_ID, eventEntry.id);
        intent.putExtras(extras);

        // Make it possible to distinguish the individual on-click
        // action of a given item
        rv.setOnClickFillInIntent(R.id.eventRowItem, intent);

        return (rv);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so an id names a row slot, not an event.
        return (position);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return (null);
    }

    @Override
    public int getViewTypeCount() {
        return (1);
    }

    @Override
    public boolean hasStableIds() {
        return (true);
    }

    @Override
    public void onCreate() {
        eventEntries = new EventEntries(context);
    }

    @Override
    public void onDataSetChanged() {
        Log.d(TAG, "onDataSetChanged");
        // Creates the list if onCreate has not run; otherwise reloads the existing one in place.
        if (eventEntries == null) {
            eventEntries = new EventEntries(context);
        } else {
            eventEntries.refreshEventEntries();
        }
    }

    @Override
    public void onDestroy() {
    }
}
