/*
 * Lets the user pick a gateway for one conference code and dial it, optionally remembering the
 * choice. onCreate lists every stored bridge by location. A tap passes the matching entry to
 * dialWithConfCodeAndBridge, which first rewrites the conf_code_gateway_mapping preference that
 * CallActivity consults (only when the setAsDefaultMapping box is checked) and then starts
 * CallActivity with the code and location.
 */
package com.brileno.confcalldialerstd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneria.ccd.DatabaseHelper;
import com.ixneria.ccd.GenericHelper;
import com.ixneria.ccd.bean.BridgeEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialWithSelectedGatewayActivity extends AppCompatActivity {

	private static final String TAG = "DialWithSGAct";

	public static final String CONF_CODE_EXTRA = "confCode";

	private String confCode;
	/**
	 * List positions index this list directly, because the locations shown are added in the same
	 * order.
	 */
	private ArrayList<BridgeEntry> bridgeEntries;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dial_with_selected_gateway);

		confCode = getIntent().getStringExtra(CONF_CODE_EXTRA);
		if(confCode == null || "".equals(confCode)) {
			finish();
		}

		ListView gatewaySelectionList = (ListView)findViewById(R.id.gatewaySelectionList);

		DatabaseHelper db = DatabaseHelper.getInstance(this, getResources());
		bridgeEntries = db.getBridgeEntries();

		final List<String> bridgeLocations = new ArrayList<>();
		for(BridgeEntry entry : bridgeEntries) {
			bridgeLocations.add(entry.location);
		}

		ArrayAdapter<String> bridgeLocationsArrayAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_1, bridgeLocations);
		gatewaySelectionList.setAdapter(bridgeLocationsArrayAdapter);
		gatewaySelectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				BridgeEntry entry = bridgeEntries.get(position);

				dialWithConfCodeAndBridge(view.getContext(), confCode, entry.location);

				finish();
			}
		});
	}

	/**
	 * Any existing mapping for this code is dropped and the new one appended, so each code keeps
	 * one entry; for example, [{1→A},{2→B}] with code 1 and gateway C becomes [{2→B},{1→C}].
	 */
	private void dialWithConfCodeAndBridge(Context context, String confCode, String bridgeLocation) {
		try {
			CheckBox setAsDefault = (CheckBox) findViewById(R.id.setAsDefaultMapping);
			if(setAsDefault.isChecked()) {
				String confCodeMappingsStr = GenericHelper.getStringPreferenceValue(context,
						"conf_code_gateway_mapping", "[]");

				JSONArray confCodeMappings = new JSONArray(confCodeMappingsStr);

				for(int i=0;i<confCodeMappings.length();i++) {
					if(JSONObject.NULL.equals(confCodeMappings.get(i))) {
						continue;
					}

					JSONObject mapping = confCodeMappings.getJSONObject(i);
					if(confCode.equals(mapping.getString("confCode"))) {
						// Matching entries are first set to JSON null and filtered out afterwards,
						// so the array is not shortened while it is being indexed.
						confCodeMappings.put(i, JSONObject.NULL);
					}
				}

				List<JSONObject> mappingsNoNull = new ArrayList<>();
				for(int i=0;i<confCodeMappings.length();i++) {
					if(!JSONObject.NULL.equals(confCodeMappings.get(i))) {
						mappingsNoNull.add(confCodeMappings.getJSONObject(i));
					}
				}

				confCodeMappings = new JSONArray(mappingsNoNull);
				Map<String, String> gwMap = new HashMap<>();
				gwMap.put("confCode", confCode);
				gwMap.put("location", bridgeLocation);

				confCodeMappings.put(new JSONObject(gwMap));


				GenericHelper.setStringPreferenceValue(context, "conf_code_gateway_mapping", confCodeMappings.toString());
			}
		} catch (Exception e) {
			// A parse or key error skips saving the mapping but still dials, because the call
			// intent is built after the try.
			Log.e(TAG, "Exception while trying to add confCode:" + confCode +
					" and bridge:" + bridgeLocation + " to the mappings - " + e.getMessage());
		}

		// The location is passed as the selected bridge, so CallActivity skips its own mapping
		// lookup for this call; the saved mapping applies to later calls that have no chosen
		// gateway.
		Intent intent = new Intent(context, CallActivity.class);
		intent.putExtra(CallActivity.CONF_CODE_KEY, confCode);
		intent.putExtra(CallActivity.SELECTED_BRIDGE_KEY, bridgeLocation);
		startActivity(intent);
	}
}
