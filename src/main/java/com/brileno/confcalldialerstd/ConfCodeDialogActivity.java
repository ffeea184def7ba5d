/*
 * Collects the user's own conference code and leader pin in a dialog and saves them as
 * pref_my_conf_call_code and pref_my_conf_call_pin; CallActivity uses these to fill in the pin
 * when that code is dialed without one. Both buttons go through onClick, which saves on btnSave
 * and otherwise just closes.
 */
package com.brileno.confcalldialerstd;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class ConfCodeDialogActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_enter_conf_code);

        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
    }

    public void onSaveClicked(View v) {
        String confCode = ((EditText) findViewById(R.id.confCode)).getText().toString();
        String confLeaderPin = ((EditText) findViewById(R.id.confLeaderPin)).getText().toString();

        // apply() updates the in-memory values at once and writes them to disk later; empty fields
        // are stored as empty strings.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("pref_my_conf_call_code");
        editor.putString("pref_my_conf_call_code", confCode);

        editor.remove("pref_my_conf_call_pin");
        editor.putString("pref_my_conf_call_pin", confLeaderPin);
        editor.apply();

        finish();
    }

    public void onCancelClicked(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than btnSave counts as cancel.
        if(v.getId() == R.id.btnSave) {
            onSaveClicked(v);
        } else {
            onCancelClicked(v);
        }
    }

}
