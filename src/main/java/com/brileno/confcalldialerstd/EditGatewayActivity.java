/*
 * Lets the user edit a stored gateway's name, phone number and dialing format, and carries a
 * rename over to the conference-code mappings kept in preferences. onCreate fills the add-gateway
 * form from the intent extras "location", "phoneNumber" and "dialingFormat", remembers the
 * original name and lists the conference codes mapped to it. Save goes through onClick to
 * updateGateway, which validates the input, updates the database row found by the old name and
 * rewrites the mapping JSON. Only a successful save sets MainActivity.gatewaysNeedRefreshing and
 * closes the screen.
 */
package com.brileno.confcalldialerstd;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneria.ccd.DatabaseHelper;
import com.ixneria.ccd.GenericHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditGatewayActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "EditGatewayActivity";

    /**
     * Name the gateway had when the screen opened. It is the key for updateBridge and the mapping
     * rewrite, and it exempts an unchanged name from the uniqueness check.
     */
    private String previousGatewayName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_gateway);

        ((Button)findViewById(R.id.btnCancel)).setOnClickListener(this);
        ((Button)findViewById(R.id.btnSave)).setOnClickListener(this);

        String gatewayName = getIntent().getExtras().getString("location");
        String phoneNumber = getIntent().getExtras().getString("phoneNumber");
        String dialingFormat = getIntent().getExtras().getString("dialingFormat");

        previousGatewayName = gatewayName;

        EditText bridgeName = (EditText) findViewById(R.id.bridgeName);
        EditText bridgePhone = (EditText) findViewById(R.id.bridgePhone);
        Spinner bridgeDialingFormat = (Spinner) findViewById(R.id.bridgeDialingFormat);

        bridgeName.setText(gatewayName);
        bridgePhone.setText(phoneNumber);

        // Null when no mapping names this gateway; the mappings text view then keeps the
        // visibility set in the layout.
        String mappings = getMappingsForBridge(gatewayName);

        if (mappings != null) {
            TextView confCodeMappingsText = (TextView) findViewById(R.id.confCodeMappingsText);
            confCodeMappingsText.setVisibility(View.VISIBLE);
            // With mapped codes 111 and 222 this shows the default_mappings_text string followed
            // by "111,222".
            confCodeMappingsText.setText(getResources().getString(R.string.default_mappings_text) + mappings);
        }

        if (gatewayName != null) {
            // Picks the spinner entry whose text equals the stored format. The loop does not
            // break, so with duplicate entries the last match wins. With no match the spinner
            // keeps its initial selection.
            for (int i = 0; i < bridgeDialingFormat.getAdapter().getCount(); i++) {
                if (dialingFormat.equals(bridgeDialingFormat.getItemAtPosition(i).toString())) {
                    bridgeDialingFormat.setSelection(i);
                }
            }
        }

    }

    /**
     * Returns true only when validation passes and both the database and the preference were
     * written. Checks run in order: empty name, empty phone, then name uniqueness.
     */
    private boolean updateGateway() {

        EditText bridgeName = (EditText) findViewById(R.id.bridgeName);
        EditText bridgePhone = (EditText) findViewById(R.id.bridgePhone);

        Spinner bridgeDialingFormat = (Spinner) findViewById(R.id.bridgeDialingFormat);

        String name = bridgeName.getText().toString();
        String phone = bridgePhone.getText().toString();
        String dialingFormat = bridgeDialingFormat.getSelectedItem().toString();

        if (name.length() == 0) {
            Toast.makeText(this, R.string.gateway_name_empty, Toast.LENGTH_LONG).show();
            return false;
        } else if (phone.length() == 0) {
            Toast.makeText(this, R.string.gateway_phone_empty, Toast.LENGTH_LONG).show();
            return false;
        } else if (!name.equals(previousGatewayName) && DatabaseHelper.getInstance(this, this.getResources()).isThereBridgeWithName(name)) {
            Toast.makeText(this, R.string.gateway_name_not_unique, Toast.LENGTH_LONG).show();
            return false;
        }
        else {

            try {

                DatabaseHelper.getInstance(this, this.getResources()).updateBridge(previousGatewayName, name,
                        phone, dialingFormat);

                // update existing mappings in settings
                String prefText = GenericHelper.getStringPreferenceValue(this, "conf_code_gateway_mapping", "[]");

                // The preference holds a JSON array of objects with "location" and "confCode"
                // keys; the "[]" default gives an empty array.
                JSONArray prefArray = new JSONArray(prefText);

                for (int i = 0; i < prefArray.length(); i++) {

                    // JSON null slots have no "location", so they are skipped rather than read as
                    // objects.
                    if (JSONObject.NULL.equals(prefArray.get(i))) {
                        continue;
                    }
                    JSONObject obj = prefArray.getJSONObject(i);

                    // Renaming "Office" to "HQ" turns {"location":"Office","confCode":"123"} into
                    // {"location":"HQ","confCode":"123"}.
                    if (previousGatewayName.equals(obj.getString("location"))) {
                        obj.put("location", name);
                        prefArray.put(i, obj);
                    }
                }
                // Keep only the non-null items of the prefArray
                ArrayList<JSONObject> cleanPrefArray = new ArrayList<JSONObject>();
                // Second pass that drops null slots: [a, null, b] is saved as [a, b].
                for (int i = 0; i < prefArray.length(); i++) {
                    if (JSONObject.NULL.equals(prefArray.get(i))) {
                        continue;
                    }
                    cleanPrefArray.add(prefArray.getJSONObject(i));
                }

                GenericHelper.setStringPreferenceValue(this, "conf_code_gateway_mapping",
                        (new JSONArray(cleanPrefArray)).toString());

            } catch (Exception e) {
                // Any failure lands here, including malformed preference JSON or a mapping object
                // without "location".
                Toast.makeText(this, R.string.gateway_saving_problem, Toast.LENGTH_LONG).show();
                return false;
            }

            return true;
        }
    }

    public void onSaveClicked(View view) {
        if (updateGateway()) {
            // Static flag that tells MainActivity to reload its gateway list. On failure the
            // screen stays open so the user can correct the input.
            MainActivity.gatewaysNeedRefreshing = true;
            finish();
        }
    }

    public void onCancelClicked(View view) {
        finish();
    }

    /**
     * Joins the confCode of every mapping whose location equals the gateway, separated by commas,
     * and returns null when none match. A parse error is logged, and the codes collected before it
     * are still returned.
     */
    private String getMappingsForBridge(String gateway) {
        ArrayList<String> result = new ArrayList<String>();

        String prefText = GenericHelper.getStringPreferenceValue(this, "conf_code_gateway_mapping", "[]");

        try {

            JSONArray prefArray = new JSONArray(prefText);

            for (int i = 0; i < prefArray.length(); i++) {

                if (JSONObject.NULL.equals(prefArray.get(i))) {
                    continue;
                }
                JSONObject obj = prefArray.getJSONObject(i);

                if (gateway.equals(obj.getString("location"))) {
                    result.add(obj.get("confCode").toString());
                    result.add(",");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while listing conf code mappings for location:" + gateway + " - " + e.getMessage());
        }

        if (result.size() == 0) {
            return null;
        }

        // Drops the comma added after the last code, so codes 111 and 222 give "111,222".
        result.remove(result.size()-1);

        StringBuilder output = new StringBuilder();

        for (int i = 0; i < result.size(); i++) {
            output.append(result.get(i));
        }

        return output.toString();
    }

    @Override
    public void onClick(View view) {
        // Both buttons register this listener, so any view other than Cancel is treated as Save.
        if (view.getId() == R.id.btnCancel) {
            onCancelClicked(view);
        } else {
            onSaveClicked(view);
        }
    }
}
