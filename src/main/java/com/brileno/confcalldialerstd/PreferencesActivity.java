/*
 * Shows the preference screen from R.xml.preferences and reacts to changes while it is open. A
 * change to the event visibility hours or the conference code prefixes marks MainActivity's events
 * for reloading and starts WidgetFullService. A change to the widget refresh time, in a build
 * whose app name contains "Pro", re-arms a repeating alarm that starts the same service. The
 * listener is registered before the preferences are loaded from the resource.
 */
package com.brileno.confcalldialerstd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixneria.ccd.GenericHelper;

import java.util.Calendar;

public class PreferencesActivity extends PreferenceActivity {

	/**
	 * Held here while the screen lives, since SharedPreferences keeps its listeners only weakly.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);		
		sharedPref.registerOnSharedPreferenceChangeListener(preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				Log.d("","PreferencesActivity - preference changed:"+key);
				// These three keys change which events are listed or recognised, so cached entries
				// and widgets are refreshed immediately.
				if ("events_visibility_hours_future".equals(key) || "events_visibility_hours_past".equals(key)
						|| "conf_code_prefixes".equals(key)) {
					// refresh the event entries and update the widget immediately
					MainActivity.eventEntriesNeedRefreshing = true;					
					Intent updWidgetsIntent = new Intent(getBaseContext(), WidgetFullService.class);
					startService(updWidgetsIntent);
				}

				if ("widget_refresh_time".equals(key)) {
					// Only builds whose app name contains "Pro" reschedule the widget refresh.
					if (getResources().getString(R.string.app_name).contains("Pro")) {
						Intent updWidgetsIntent = new Intent(getBaseContext(), WidgetFullService.class);
						// Same intent and request code 0 with FLAG_CANCEL_CURRENT cancels the
						// previously issued pending intent, so only the new schedule fires.
						PendingIntent alarmIntent = PendingIntent.getService(getBaseContext(), 0, updWidgetsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
						
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(System.currentTimeMillis());
						// Minutes are converted to ms, e.g. 30 minutes becomes 1,800,000 ms.
						long intervalMilli = 60*1000*GenericHelper.getIntPreferenceValue(getBaseContext(), "widget_refresh_time", WidgetFullProvider.DEFAULT_WIDGET_REFRESH_TIME);
						
						// The first trigger is now, so the widget refreshes at once and then every
						// interval. RTC_WAKEUP wakes the device for it.
						alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intervalMilli, alarmIntent);						
					}
				}

			}
		});
		
        addPreferencesFromResource(R.xml.preferences);       
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Every configuration change forces portrait orientation.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
	}
	
}
