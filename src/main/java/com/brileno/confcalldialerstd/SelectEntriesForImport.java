/*
 * Lists bridge entries from a configuration string so the user can choose which to import. The
 * string arrives under ENTRIES_INPUT_KEY and is parsed by DatabaseHelper.convertGateways; each
 * entry becomes an unchecked row labelled with its location. On import, the checked entries are
 * turned back into a configuration string with getConfigurationString and passed to
 * importGateways. A positive count marks MainActivity's gateways for refreshing and closes the
 * screen. A missing input or an input with no entries closes it before any layout is set.
 */
package com.brileno.confcalldialerstd;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneria.ccd.DatabaseHelper;
import com.ixneria.ccd.bean.BridgeEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectEntriesForImport extends AppCompatActivity {
	
	private static final String TAG = "SelectEntriesForImport";
	
	public static final String ENTRIES_INPUT_KEY = "entriesInput";
	
	/**
	 * bridges and data share indexes: row i of data describes bridges.get(i).
	 */
	private ArrayList<BridgeEntry> bridges; 
	private ArrayList<Map<String, String>> data;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    Intent intent = getIntent();
	    String entriesInput = intent.getStringExtra(ENTRIES_INPUT_KEY);
	    
	    if (entriesInput == null) {
	    	Log.w(TAG, "no entries on input, finishing");
	    	finish();
	    	return;
	    }
	    
	    bridges = DatabaseHelper.convertGateways(entriesInput);

	    if (bridges == null || bridges.size() == 0) {
	    	Log.w(TAG, "no entries found in the input, finishing");
	    	finish();
	    	return;	    	
	    }
	    
	    setContentView(R.layout.activity_select_entries_for_import);
	    	    
	    data = new ArrayList<Map<String, String>>();
		for (BridgeEntry be : bridges) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("location", be.location);
			// Every row starts unchecked, so nothing is imported unless the user picks it.
			map.put("isDefault", "n");
			data.add(map);
		}

		String[] from = { "isDefault", "location" };
		int[] to = { R.id.rowCheckBox, R.id.rowLabel };

		BridgeListItemAdapter adapter = new BridgeListItemAdapter(this, data, R.layout.list_row, from, to);
		final ListView listView = (ListView) findViewById(R.id.importerEntriesList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView,
				View childView, int position, long id) {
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
	}
	
	public void onImportSelectedPressed(@SuppressWarnings("unused") View view) {
		ArrayList<BridgeEntry> selectedBridges = new ArrayList<>();
		// selectedNames serves only the log count below; the selection itself is read per bridge.
		ArrayList<String> selectedNames = new ArrayList<>();
		
		for (Map<String, String> entry : data) {
			if ("y".equals(entry.get("isDefault"))) {
				selectedNames.add(entry.get("location"));
			}
		}
		

		Log.d(TAG, "Names found: " + selectedNames.size());

		for (BridgeEntry entry : bridges) {
			// Rows were built from bridges in the same order, so each bridge's own row tells
			// whether it is checked, even when two share a location.
			if ("y".equals(data.get(bridges.indexOf(entry)).get("isDefault"))) {
				selectedBridges.add(entry);
			}
		}
		
		Log.d(TAG, "Bridges found: " + selectedBridges.size());
		
		DatabaseHelper dbh = DatabaseHelper.getInstance(getBaseContext(), getResources());
		// The checked entries are serialised again and imported in one call, which returns the
		// number imported.
		int importedEntries = dbh.importGateways(DatabaseHelper.getConfigurationString(selectedBridges));
		
		if (importedEntries > 0) {
			// The flag tells MainActivity to reload its gateways.
			MainActivity.gatewaysNeedRefreshing = true;

			Toast.makeText(getBaseContext(), getResources().getString(R.string.shareConfigurationImported) + " " + importedEntries,
 			   Toast.LENGTH_LONG).show();
		
			finish();
			return;
		}
		
		// Reached when nothing was imported. The toast shows the count, and the screen stays open
		// so the selection can be changed.
		Toast.makeText(getBaseContext(), getResources().getString(R.string.shareConfigurationImported) + " " + importedEntries,
	 			   Toast.LENGTH_LONG).show();		
	}
}
