/*
 * Has no screen of its own. It reads the user's own conference code and leader PIN from the
 * default preferences. When the code is blank it opens ConfCodeDialogActivity to ask for one;
 * otherwise it starts CallActivity with the code and, when one is set, the PIN. It finishes in
 * both cases.
 */
package com.brileno.confcalldialerstd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

public class MyConfCallActivity extends AppCompatActivity {
	
	// Buttons
	public static final String EXTRA_BUTTON_TYPE = "btnPressed";
	
	public static final String BTN_MY_CONF_CALL = "myConfCallBtn";
	public static final String BTN_JOIN_CURRENT_CALL = "joinCurrentCallBtn";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String myConfCallCode = sharedPref.getString("pref_my_conf_call_code", "");
		String myConfCallPin = sharedPref.getString("pref_my_conf_call_pin", "");

		// A code that holds only spaces counts as missing, so "  " opens the dialog.
		if (myConfCallCode == null || "".equals(myConfCallCode.trim())) {
			startActivity(new Intent(this, ConfCodeDialogActivity.class));
		} else {
			Intent confCallIntent = new Intent(this, CallActivity.class);
			confCallIntent.putExtra("confCode", myConfCallCode);
	        // The PIN extra is added only when non-empty, so CallActivity otherwise receives no
	        // "confLeaderPin" key at all.
	        if (!"".equals(myConfCallPin)) {
	        	confCallIntent.putExtra("confLeaderPin", myConfCallPin);
	        }	        
	        startActivity(confCallIntent);
		}	
		finish();
	}
}
