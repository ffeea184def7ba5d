/*
 * Turns a conference code, an optional leader pin and a gateway choice, all passed as intent
 * extras, into one dial string and starts the call. onCreate first picks the gateway entry: the
 * named one, else the one mapped to the code in preferences, else the database default. It then
 * does one of three things: shows a picker and relaunches itself with a single pin or code, hands
 * off to JoinAsLeaderDialogActivity, or builds the number and dials it. When CALL_PHONE still has
 * to be granted, the built intent waits in callAfterGrant, and onRequestPermissionsResult starts
 * it and finishes the activity.
 */
package com.brileno.confcalldialerstd;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneria.ccd.DatabaseHelper;
import com.ixneria.ccd.GenericHelper;
import com.ixneria.ccd.ToastHelper;
import com.ixneria.ccd.bean.BridgeEntries;
import com.ixneria.ccd.bean.BridgeEntry;
import com.ixneria.ccd.bean.EventEntries;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallActivity extends AppCompatActivity {


	/**
	 * Intent extra keys that onCreate reads and writes again when it relaunches itself;
	 * SELECTED_BRIDGE_KEY carries a bridge location, which is looked up as the bridge name.
	 */
	public static final String SELECTED_BRIDGE_KEY = "selectedBridge";
	public static final String CONF_CODE_KEY = "confCode";
	public static final String CONF_LEADER_PIN_KEY = "confLeaderPin";
	public static final String DIRECT_PHONE_NUM_KEY = "directPhoneNumber";
    public static final String IS_DIRECT_GATEWAY_CALL_KEY = "isDirectGatewayCall";
    public static final String IS_GENESYS = "isGenesys";

    /**
     * Read with getStringExtra, so any non-null String value under this key skips the attendee-pin
     * dialog, while a boolean extra under the same key reads as null.
     */
    public static final String SKIP_LEADER_PIN_USAGE_CHECK = "skipLeaderPinUsageCheck";
    private static final String TAG = "CallActivity";

	/**
	 * Gateway used for dialing; it stays null for direct gateway calls and when no default exists,
	 * and in that case directPhoneNumber fills the number placeholder.
	 */
	private BridgeEntry bridgeEntry;

	/**
	 * Loaded only for the mapping lookup or for the fallback default; otherwise null.
	 */
	BridgeEntries bridgeEntries;

	/**
	 * The call that waits for the CALL_PHONE grant; null when none waits.
	 */
	private Intent callAfterGrant;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ToastHelper.updateCurrentView(this);

        String selectedBridgeName = getIntent().getStringExtra(SELECTED_BRIDGE_KEY);
		final String directPhoneNumber = getIntent().getStringExtra(DIRECT_PHONE_NUM_KEY);
        final boolean isDirectGatewayCall = getIntent().getBooleanExtra(IS_DIRECT_GATEWAY_CALL_KEY, false);
        final String conferenceCode = getIntent().getStringExtra(CallActivity.CONF_CODE_KEY);
		String conferenceLeaderPin = getIntent().getStringExtra(CallActivity.CONF_LEADER_PIN_KEY);
        final boolean isGenesys = getIntent().getBooleanExtra(IS_GENESYS, false);

        // Direct gateway calls skip the bridge lookup entirely and rely on directPhoneNumber.
        if(!isDirectGatewayCall) {

            if (selectedBridgeName == null) {
                bridgeEntries = new BridgeEntries(DatabaseHelper.getInstance(this, getResources()));

                // A code mapped in conf_code_gateway_mapping wins over the default; if the mapped
                // location no longer matches any stored entry, the default is used instead.
                String defaultLocation = getMappedBridgeForConfCode(conferenceCode, bridgeEntries);
                if (defaultLocation != null) {
                    for (BridgeEntry entry : bridgeEntries.entries) {
                        if (defaultLocation.equals(entry.location)) {
                            bridgeEntry = entry;
                            break;
                        }
                    }
                    if (bridgeEntry == null) {
                        bridgeEntry = bridgeEntries.getDefault();
                    }
                } else {
                    bridgeEntry = bridgeEntries.getDefault();
                }
            } else {
                // An unknown name shows a warning and falls back to the default entry instead of
                // aborting.
                bridgeEntry = DatabaseHelper.getInstance(this, getResources()).getBridgeWithName(selectedBridgeName);
                if (bridgeEntry == null) {
                    Toast.makeText(this, getResources().getString(R.string.error_couldnt_find_selected_gateway_data),
                            Toast.LENGTH_LONG).show();
                    bridgeEntries = new BridgeEntries(DatabaseHelper.getInstance(this, getResources()));
                    bridgeEntry = bridgeEntries.getDefault();
                }
            }

            // With neither a bridge nor a direct number there is nothing to dial; finish() only
            // schedules the close, so the checks below still run.
            if (bridgeEntry == null && (directPhoneNumber == null || "".equals(directPhoneNumber))) {
                Log.e(TAG, "no default bridge found, cannot make the call");
                finish();
            }
        }

		// When no pin was passed and the code equals the user's own saved code (stored by
		// ConfCodeDialogActivity), the user's own saved pin is filled in.
		if((conferenceLeaderPin == null || "".equals(conferenceLeaderPin)) && conferenceCode != null &&
                conferenceCode.equals(GenericHelper.getStringPreferenceValue(this,
                        "pref_my_conf_call_code", ""))){
			conferenceLeaderPin = GenericHelper.getStringPreferenceValue(this,
                    "pref_my_conf_call_pin", "");
		}

		if(conferenceLeaderPin != null) {
			conferenceLeaderPin = conferenceLeaderPin.trim();
		}

		// Logs only whether a pin is set, never the pin itself.
		Log.d(TAG, "Conf code:" + conferenceCode + " Leader pin set:" +
                (conferenceLeaderPin != null && !"".equals(conferenceLeaderPin)) +
                " directCall" + isDirectGatewayCall + " isGenesys:" + isGenesys);

        // A pin containing ';' holds several pins; for example "111;;222" becomes the two choices
        // 111 and 222, because StringTokenizer drops empty tokens.
        if(conferenceLeaderPin != null && !"".equals(conferenceLeaderPin) && conferenceLeaderPin.indexOf(";")
                > -1) {

            // several leader pins: let the user pick one
            setContentView(R.layout.select_event);

            TextView selectEventMsg = ((TextView)findViewById(R.id.selectEventMsg));
            selectEventMsg.setText(getResources().getString(R.string.select_leader_pin));

            final List<String> leaderPins = new ArrayList<String>();
            StringTokenizer tokenizer = new StringTokenizer(conferenceLeaderPin, ";");
            while(tokenizer.hasMoreTokens()) {
                leaderPins.add(tokenizer.nextToken());
            }

            ListView eventList = (ListView)findViewById(R.id.eventList);
            ArrayAdapter<String> leaderPinsArrayAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, leaderPins);
            eventList.setAdapter(leaderPinsArrayAdapter);
            eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // Relaunches with the single chosen pin, which holds no ';', so the next pass
                    // skips this picker.
                    Intent joinEventActivityIntent = new Intent(parent.getContext(), CallActivity.class);
                    joinEventActivityIntent.putExtra(CONF_LEADER_PIN_KEY, leaderPins.get(position));
                    if(bridgeEntry != null) {
                        joinEventActivityIntent.putExtra(SELECTED_BRIDGE_KEY, bridgeEntry.location);
                    }
                    joinEventActivityIntent.putExtra(CONF_CODE_KEY, conferenceCode);
                    joinEventActivityIntent.putExtra(DIRECT_PHONE_NUM_KEY, directPhoneNumber);
                    joinEventActivityIntent.putExtra(IS_DIRECT_GATEWAY_CALL_KEY, isDirectGatewayCall);
                    startActivity(joinEventActivityIntent);
                    finish();
                }
            });

            // The cancel button of the shared picker layout relaunches with no pin extra at all.
            Button btnCancel = (Button)findViewById(R.id.buttonCancel);
            btnCancel.setText(R.string.button_no_leader_pin);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent joinEventActivityIntent = new Intent(view.getContext(), CallActivity.class);
                    if(bridgeEntry != null) {
                        joinEventActivityIntent.putExtra(SELECTED_BRIDGE_KEY, bridgeEntry.location);
                    }
                    joinEventActivityIntent.putExtra(CONF_CODE_KEY, conferenceCode);
                    joinEventActivityIntent.putExtra(DIRECT_PHONE_NUM_KEY, directPhoneNumber);
                    joinEventActivityIntent.putExtra(IS_DIRECT_GATEWAY_CALL_KEY, isDirectGatewayCall);
                    startActivity(joinEventActivityIntent);
                    finish();
                }
            });
        } else if(conferenceCode == null || "".equals(conferenceCode)) {
            // nothing to dial
            finish();
		} else if (conferenceCode.indexOf(";") > -1) {
            // A code containing ';' is split into choices the same way as pins; the relaunch
            // carries the chosen code and keeps the current pin.
            setContentView(R.layout.select_event);

            TextView selectEventMsg = ((TextView)findViewById(R.id.selectEventMsg));
            selectEventMsg.setText(getResources().getString(R.string.select_conf_code));

            final List<String> confCodes = new ArrayList<String>();
            StringTokenizer tokenizer = new StringTokenizer(conferenceCode, ";");
            while(tokenizer.hasMoreTokens()) {
                confCodes.add(tokenizer.nextToken());
            }

            // Copied to a final local so that the anonymous listener can capture it.
            final String conferenceLeaderPinFinal = conferenceLeaderPin;

            ListView eventList = (ListView)findViewById(R.id.eventList);
            ArrayAdapter<String> confCodesArrayAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, confCodes);
            eventList.setAdapter(confCodesArrayAdapter);
            eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    Intent joinEventActivityIntent = new Intent(parent.getContext(), CallActivity.class);
                    joinEventActivityIntent.putExtra(CONF_CODE_KEY, confCodes.get(position));
                    if(bridgeEntry != null) {
                        joinEventActivityIntent.putExtra(SELECTED_BRIDGE_KEY, bridgeEntry.location);
                    }
                    if(conferenceLeaderPinFinal != null) {
                        joinEventActivityIntent.putExtra(CallActivity.CONF_LEADER_PIN_KEY, conferenceLeaderPinFinal);
                    }
                    joinEventActivityIntent.putExtra(DIRECT_PHONE_NUM_KEY, directPhoneNumber);
                    joinEventActivityIntent.putExtra(IS_DIRECT_GATEWAY_CALL_KEY, isDirectGatewayCall);
                    startActivity(joinEventActivityIntent);
                    finish();
                }
            });
        } else if(bridgeEntry == null && !isDirectGatewayCall &&
                (directPhoneNumber == null || "".equals(directPhoneNumber))) {
            // Reached for a bridge-based call when no bridge was found and no direct number was
            // given.
            Toast.makeText(this, R.string.no_gateway_error, Toast.LENGTH_LONG).show();
            finish();
        } else if(getIntent().getStringExtra(SKIP_LEADER_PIN_USAGE_CHECK) == null &&
                conferenceLeaderPin != null && !"".equals(conferenceLeaderPin) &&
                !GenericHelper.getBooleanPreferenceValue(this, "pref_always_use_leader_pin_if_avail",
                        true) &&
                !conferenceLeaderPin.equals(GenericHelper.getStringPreferenceValue(
                        this, "pref_my_conf_call_pin", ""))) {
            // show info dialog that user is just attendee
            Intent joinEventDialogActivityIntent = new Intent(this, JoinAsLeaderDialogActivity.class);

            // Reached when a pin is set that differs from the user's own pin,
            // pref_always_use_leader_pin_if_avail is false (its default is true) and no skip extra
            // was passed; the dialog gets the code, bridge, pin and number so that the call can be
            // rebuilt from them.
            joinEventDialogActivityIntent.putExtra(CONF_CODE_KEY, conferenceCode);
            if(bridgeEntry != null) {
                joinEventDialogActivityIntent.putExtra(SELECTED_BRIDGE_KEY, bridgeEntry.location);
            }
            joinEventDialogActivityIntent.putExtra(CONF_LEADER_PIN_KEY, conferenceLeaderPin);
            joinEventDialogActivityIntent.putExtra(DIRECT_PHONE_NUM_KEY, directPhoneNumber);
            joinEventDialogActivityIntent.putExtra(IS_DIRECT_GATEWAY_CALL_KEY, isDirectGatewayCall);

            startActivity(joinEventDialogActivityIntent);
            finish();
        } else {
            // Without a bridge, the first entry of R.array.dialing_formats serves as the template.
            String dialingFormat;
			if(bridgeEntry != null) {
				dialingFormat = bridgeEntry.dialingFormat;
			} else {
				dialingFormat = getResources().getStringArray(R.array.dialing_formats)[0];
			}

            int delay = GenericHelper.getIntPreferenceValue(this,
                    "pref_delay_between_number_and_code_key", 2);

            // The default delay of 2 matches the two pause commas already in the template, so only
            // other values rewrite it; for example, delay 4 turns "phone-number,,conf-code" into
            // "phone-number,,,,conf-code", and delay 0 removes the pause. Templates without that
            // exact substring stay unchanged.
            if(delay != 2) {
                String delayStr = "";
                for(int i=0;i<delay;i++) {
                    delayStr += ",";
                }
                dialingFormat = dialingFormat.replace("phone-number,,conf-code", "phone-number" + delayStr + "conf-code");
            }

            // Placeholders are filled in order: the gateway or direct number first, then the
            // conference code.
            String preDiallableNumber;
			if(bridgeEntry != null) {
				preDiallableNumber = dialingFormat.replace("phone-number", bridgeEntry.phoneNumber);
			} else {
				preDiallableNumber =
						dialingFormat.replace("phone-number", directPhoneNumber);
			}

            // In Genesys mode the code is wrapped in stars, for example *12345*, and every '#' in
            // the whole string is removed, including any that come from the template.
            if(isGenesys) {
                preDiallableNumber = preDiallableNumber.replace("conf-code", "*"+conferenceCode+"*");
            } else {
                preDiallableNumber = preDiallableNumber.replace("conf-code", conferenceCode);
            }

            if(isGenesys) {
                preDiallableNumber = preDiallableNumber.replace("#", "");
            }

            // Example without Genesys: code 12345 and pin 678 append "**,678" plus
            // pref_char_after_leader_pin (default "#1"), giving "...12345#**,678#1" when the
            // filled template ends in '#'; Genesys appends "*,678*" instead.
            if(conferenceLeaderPin != null && !"".equals(conferenceLeaderPin)) {
                if(isGenesys) {
                    preDiallableNumber = preDiallableNumber + "*," + conferenceLeaderPin + "*";
                } else {
                    preDiallableNumber = preDiallableNumber + "**," + conferenceLeaderPin + GenericHelper.getStringPreferenceValue(this, "pref_char_after_leader_pin", "#1");
                }

                // The custom separator replaces the "#**" in front of the pin, and the replace
                // only matches when the filled template ends in '#'; for example, separator "*"
                // turns "12345#**,678" into "12345*,678".
                String separator = GenericHelper.getStringPreferenceValue(this, "conf_code_leader_pin_separator", "#**");
                if(!isGenesys && !"#**".equals(separator)) {
                    preDiallableNumber = preDiallableNumber.replace("#**,"+conferenceLeaderPin, separator + "," + conferenceLeaderPin);
                }
            }

            // A device without telephony whose calling_option was never chosen is sent to
            // SelectVoipActivity instead of dialing.
            if ("notSet".equals(GenericHelper.getStringPreferenceValue(this, "calling_option", "notSet")) &&
                    !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {

                Intent selectVoipIntent = new Intent(this, SelectVoipActivity.class);
                selectVoipIntent.putExtra("executedFromCallActivity", "yes");
                startActivity(selectVoipIntent);
                finish();

            } else if ("googleVoice".equals(GenericHelper.getStringPreferenceValue(this, "calling_option", "googleVoice")) ||
					"default".equals(GenericHelper.getStringPreferenceValue(this, "calling_option", "default"))) {
                // Each check reads calling_option with a different default, so an unset option on
                // a telephony device reads as "googleVoice" here and dials through tel:.
                // Uri.encode escapes '#' and ',', which keeps '#' from starting a URI fragment
                // that would cut off the rest of the number.
                String uri = "tel:" + Uri.encode(preDiallableNumber);
                // The pin is masked in its encoded form, as it appears inside uri.
                String loggedUri = (conferenceLeaderPin != null && !"".equals(conferenceLeaderPin))
                        ? uri.replace(Uri.encode(conferenceLeaderPin), "****") : uri;
                Log.i(TAG, "calling number: " + loggedUri);
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));

                displayToast(conferenceCode, conferenceLeaderPin);
                // Analytics failures are swallowed so that they never block the call.
                try {
                    Answers.getInstance().logCustom(new CustomEvent("Call"));
                } catch (Exception e) {
                    // something wrong, not a big deal
                }
                // From API 23 the permission is checked at run time. If it is missing, the call
                // waits for onRequestPermissionsResult, and the activity stays open until then.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
                        startActivity(intent);
                    } else {
                        callAfterGrant = intent;
                        requestPermissions(new String[] {Manifest.permission.CALL_PHONE},101);
                    }
                } else {
                    startActivity(intent);
                }
            } else {
                // Other calling options hand only the gateway or direct number to the client
                // component set below; the code and pin are not part of this URI.
                if(GenericHelper.isSkypeClientInstalled(this)) {
                    String skypeCallIn = bridgeEntry != null ? bridgeEntry.phoneNumber : directPhoneNumber;
                    String uri = "tel:" + Uri.encode(skypeCallIn);
                    Log.i(TAG, "calling number: " + uri);
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(uri));
                    intent.setComponent(new ComponentName("com.skype.raider","com.skype.raider.Main"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if(checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
                            startActivity(intent);
                        } else {
                            callAfterGrant = intent;
                            requestPermissions(new String[] {Manifest.permission.CALL_PHONE},101);
                        }
                    } else {
                        startActivity(intent);
                    }
                } else {
                    // Without the client installed, GenericHelper.installSkype runs instead and
                    // nothing is dialed.
                    GenericHelper.installSkype(this);
                }
            }

            // The activity stays open only while a permission request is pending; otherwise it
            // closes right after the hand-off.
            if (callAfterGrant == null) {
                finish();
            }
        }
    }


	/**
	 * Gets default bridge for the specified conference code
	 * @param conferenceCode
	 * @return location of the bridge that is mapped to specified confCode. Otherwise null if no mapping exists.
	 */
	private String getMappedBridgeForConfCode(String conferenceCode, BridgeEntries entries) {
		String defaultLocation = null;
		if(entries != null && conferenceCode != null) {
			try {
				// The preference holds a JSON array of {confCode, location} objects, written by
				// DialWithSelectedGatewayActivity; null slots are skipped and the first match
				// wins.
				String mappingString = GenericHelper.getStringPreferenceValue(this,
						"conf_code_gateway_mapping", "[]");
				JSONArray mappings = new JSONArray(mappingString);
				for(int i=0; i<mappings.length();i++) {
					if(mappings.get(i) == null || JSONObject.NULL.equals(mappings.get(i))) {
						continue;
					}
					JSONObject confCodeMapping = mappings.getJSONObject(i);
					if(JSONObject.NULL.equals(confCodeMapping)) {
						continue;
					}
					if(conferenceCode.equals(confCodeMapping.getString("confCode"))) {
						defaultLocation = confCodeMapping.getString("location");
						break;
					}
				}
			} catch (Exception e) {
				// Malformed JSON, or an entry reached before a match that lacks confCode or
				// location, ends the search here; null is returned and the caller falls back to
				// the default bridge.
				Log.e(TAG, "Problem while trying to get default bridge for confCode:" +
						conferenceCode + " - " + e.getMessage());
			}
		}
		return defaultLocation;
	}

	public void onCancelButtonPressed(View view) {
		finish();
	}

	/**
	 * conf_call_code_display_time_new sets the toast length: "DISABLED" shows nothing, "SHORT"
	 * (the default) shows a short toast and any other value a long one; -1 serves only as the
	 * internal marker for "none".
	 */
	public void displayToast(String conferenceCode, String conferenceLeaderPin) {
		String timeValue = GenericHelper.getStringPreferenceValue(this,
				"conf_call_code_display_time_new", "SHORT");

		int toastLength;

		if ("DISABLED".equals(timeValue)) {
			toastLength = -1;
		} else if ("SHORT".equals(timeValue)) {
			toastLength = Toast.LENGTH_SHORT;
		} else {
			toastLength = Toast.LENGTH_LONG;
		}

		if (toastLength != -1) {
			String toastMsg = getResources().getString(R.string.activity_main_toast_msg);
			toastMsg += EventEntries.putInBlocks(conferenceCode);
			// The pin line is added only when a pin is set.
			if(conferenceLeaderPin != null && !"".equals(conferenceLeaderPin)) {
				toastMsg += "\n" + getResources().getString(R.string.activity_main_toast_msg_part2);
				toastMsg += EventEntries.putInBlocks(conferenceLeaderPin);
			}

			Toast.makeText(CallActivity.this, toastMsg, toastLength).show();
		}
	}

    @Override
	public void onRequestPermissionsResult(int requestCode, String[]permissions, int[] grantResults) {
        // Request code 101 matches both requestPermissions calls in onCreate. A denial shows a
        // warning, a grant starts the held call, and an empty result from an interrupted request
        // does neither; the activity finishes in all three cases.
        switch (requestCode) {
            case 101:
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this,"Until you grant the permission, the application will NOT work. Go to Settings and update it manually.",Toast.LENGTH_LONG).show();
			} else if (grantResults.length > 0) {
				startActivity(callAfterGrant);
			}
			finish();
            break;
        }
	}
}
