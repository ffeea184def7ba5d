/*
 * Dialog screen that forwards a conference call to CallActivity, either as a plain participant or
 * as leader. onCreate copies the call details from the intent into fields. Each button then starts
 * CallActivity with those details and finishes, so Back does not return to the dialog.
 */
package com.brileno.confcalldialerstd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class JoinAsLeaderDialogActivity extends AppCompatActivity {

    private String confCode;
    private String confLeaderPin;
    private String selectedBridge;
    private String directPhoneNumber;
    private boolean isDirectGatewayCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dialog);

        this.confCode = getIntent().getStringExtra("confCode");
        this.confLeaderPin =  getIntent().getStringExtra("confLeaderPin");
        this.selectedBridge = getIntent().getStringExtra("selectedBridge");
        this.directPhoneNumber = getIntent().getStringExtra("directPhoneNumber");
        // Defaults to false when the extra is absent.
        this.isDirectGatewayCall = getIntent().getBooleanExtra("isDirectGatewayCall", false);
    }

    /**
     * "No" forwards everything except the leader PIN.
     */
    public void onNoPressed(View v) {

        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("confCode", confCode);
        intent.putExtra("selectedBridge", selectedBridge);
        intent.putExtra("directPhoneNumber", directPhoneNumber);
        intent.putExtra("isDirectGatewayCall", isDirectGatewayCall);
        startActivity(intent);
        finish();

    }

    public void onYesPressed(View v) {

        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("confCode", confCode);
        intent.putExtra("selectedBridge", selectedBridge);
        intent.putExtra("directPhoneNumber", directPhoneNumber);
        intent.putExtra("isDirectGatewayCall", isDirectGatewayCall);
        intent.putExtra("confLeaderPin", confLeaderPin);
        // Only the "Yes" path adds this key, together with the leader PIN.
        intent.putExtra("skipLeaderPinUsageCheck", "");
        startActivity(intent);
        finish();
    }
}
