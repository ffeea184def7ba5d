/*
 * Lets the user choose which device calendars the app reads, stored in "selected_calendars" either
 * as calendar ids each followed by ";" or as the marker "#ALL#". One checkbox row is built per
 * calendar from CalendarInfoHelper.getCalendars, pre-checked from the stored value. Tapping a row
 * flips its "isDefault" between "y" and "n", and Use Selected joins the checked ids. Started in
 * automatic mode with exactly one calendar, it stores "#ALL#" and closes without showing anything.
 * With no calendars it shows a toast and closes.
 */
package com.brileno.confcalldialerstd;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneria.ccd.CalendarInfoHelper;
import com.ixneria.ccd.GenericHelper;
import com.ixneria.ccd.bean.CalendarInfoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectCalendarsActivity extends AppCompatActivity implements View.OnClickListener {
	
	// it will be assumed that an automatic import is done only if the user has
	// 1 calendar in the account
	public static final String EXTRA_START_TYPE = "extraStartType";
	public static final String EXTRA_START_TYPE_AUTOMATIC = "automatic";
	
	private static final String TAG = "SelectCalendarsActivity";
	
	/**
	 * Row map key that holds the calendar id; the id is not displayed.
	 */
	private static final String ID = "id";

	/**
	 * One map per calendar, in the same order as the adapter positions.
	 */
	private ArrayList<Map<String, String>> data;
	private List<CalendarInfoBean> availableCalendars;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_select_calendars);

		Button bt = (Button)findViewById(R.id.btnCancel);
		bt.setOnClickListener(this);
		
		bt = (Button)findViewById(R.id.btnUseSelected);
		bt.setOnClickListener(this);
		
		// retrieving preselection
		String selectedCalendars = GenericHelper.getStringPreferenceValue(this, "selected_calendars", "");
		ArrayList<String> selectedCalendarsList = GenericHelper.toCalendarsList(selectedCalendars);

		String startType = null;
		// startType stays null when the activity was started without extras, which means normal
		// mode.
		if (getIntent() != null && getIntent().getExtras() != null)
			startType = getIntent().getExtras().getString(EXTRA_START_TYPE);
		
	    availableCalendars = CalendarInfoHelper.getCalendars(SelectCalendarsActivity.this);
		if (availableCalendars != null && availableCalendars.size() != 0) {
			// automatic mode, if only one calendar then automatically select it
			if (EXTRA_START_TYPE_AUTOMATIC.equals(startType) && availableCalendars.size() == 1) {
				SharedPreferences.Editor prefsEd = PreferenceManager.getDefaultSharedPreferences(this).edit();
				prefsEd.putString("selected_calendars", "#ALL#");
				prefsEd.apply();
				this.finish();
				return;
			}
			
			data = new ArrayList<>();
			for (CalendarInfoBean calendarInfo : availableCalendars) {
				Map<String, String> map = new HashMap<>();
				map.put("location", calendarInfo.name);
 
				// A stored "#ALL#" checks every row. Otherwise only calendars whose id is in the
				// stored list are checked.
				if (selectedCalendarsList.contains(calendarInfo.id) || "#ALL#".equals(selectedCalendars)) {
					map.put("isDefault", "y");	
				} else {
					map.put("isDefault", "n");
				}
				
				map.put(ID, calendarInfo.id);
				
				data.add(map);
			}

			String[] from = { "isDefault", "location" };
			int[] to = {R.id.rowCheckBox, R.id.rowLabel };

			BridgeListItemAdapter adapter = new BridgeListItemAdapter(this, data, R.layout.list_row, from, to);

			final ListView listView = (ListView) findViewById(R.id.calendarList);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView,
					View childView, int position, long id) {
					// position indexes data directly, because the adapter was built from the same
					// list.
					Map<String, String> item = data.get(position);
					if ("n".equals(item.get("isDefault"))) {
						item.put("isDefault", "y");
					} else {
						item.put("isDefault", "n");
					}
					((BridgeListItemAdapter)((AdapterView<?>) childView.getParent()).getAdapter()).notifyDataSetChanged();
					listView.invalidate();
				}
			});
			listView.setAdapter(adapter);									
		} else {
			Toast.makeText(SelectCalendarsActivity.this, getResources().getString(R.string.error_no_calendar_found), Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}	
	}
	
	public void onUseSelectedPressed(View view) {
		String selectedCalendars = "";
		
		for (Map<String,String> entry : data) {
			if ("y".equals(entry.get("isDefault"))) {
				// Each checked id is followed by ";", e.g. checked ids 3 and 7 give "3;7;".
				selectedCalendars += entry.get(ID) + ";";					
			}
		}
		
		// With nothing checked the string stays empty. The user gets a toast and the screen stays
		// open, leaving the stored value unchanged.
		if ("".equals(selectedCalendars)) {
			// nothing selected
			Toast.makeText(this, getResources().getString(R.string.error_select_at_least_one_calendar), Toast.LENGTH_LONG).show();
		} else {
			SharedPreferences.Editor prefsEd = PreferenceManager.getDefaultSharedPreferences(this).edit();		
			prefsEd.putString("selected_calendars", selectedCalendars);
			prefsEd.apply();
			this.finish();					
		}
	}

	public void onCancelPressed(@SuppressWarnings("unused") View view) {
		SharedPreferences.Editor prefsEd = PreferenceManager.getDefaultSharedPreferences(this).edit();		
		// Cancel keeps an earlier selection. With none, it stores "#ALL#".
		prefsEd.putString("selected_calendars", GenericHelper.getStringPreferenceValue(this, "selected_calendars", "#ALL#"));
		prefsEd.apply();
		
		this.finish();
	}

	@Override
	public void onClick(View view) {
		// Only two buttons are registered, so any other view is treated as Cancel.
		if (view.getId() == R.id.btnUseSelected) {
			this.onUseSelectedPressed(view);	
		} else {
			this.onCancelPressed(view);
		}
	}
}
