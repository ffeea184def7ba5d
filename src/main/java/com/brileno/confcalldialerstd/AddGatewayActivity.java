package com.brileno.confcalldialerstd;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneria.ccd.DatabaseHelper;

/**
 * Adds a gateway, on the layout that EditGatewayActivity shares. The first gateway added becomes
 * the default.
 */
public class AddGatewayActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_gateway);

        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
    }

    /**
     * The checks and toasts of EditGatewayActivity: a name, a phone number, and a name that no
     * gateway has yet.
     */
    private boolean addGateway() {
        String name = ((EditText) findViewById(R.id.bridgeName)).getText().toString();
        String phone = ((EditText) findViewById(R.id.bridgePhone)).getText().toString();
        String dialingFormat = ((Spinner) findViewById(R.id.bridgeDialingFormat)).getSelectedItem().toString();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this, getResources());

        if (name.length() == 0) {
            Toast.makeText(this, R.string.gateway_name_empty, Toast.LENGTH_LONG).show();
        } else if (phone.length() == 0) {
            Toast.makeText(this, R.string.gateway_phone_empty, Toast.LENGTH_LONG).show();
        } else if (databaseHelper.isThereBridgeWithName(name)) {
            Toast.makeText(this, R.string.gateway_name_not_unique, Toast.LENGTH_LONG).show();
        } else {
            databaseHelper.addBridge(name, phone, dialingFormat);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Any view other than Save counts as Cancel.
        if (view.getId() != R.id.btnSave) {
            finish();
        } else if (addGateway()) {
            MainActivity.gatewaysNeedRefreshing = true;
            finish();
        }
    }
}
