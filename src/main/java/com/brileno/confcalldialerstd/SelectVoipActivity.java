/*
 * Lets the user choose how calls are placed and stores the choice as the "calling_option" string
 * preference. onCreate checks the radio button that matches the stored value. onItemClicked writes
 * "default" or "skype" for whichever option was tapped. The close button goes through onClick to
 * finish the screen, and an explanatory text appears only when the launching intent carries
 * EXTRA_EXEC_FROM_CALL.
 */
package com.brileno.confcalldialerstd;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneria.ccd.GenericHelper;
import com.google.android.material.button.MaterialButton;

public class SelectVoipActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Extra key whose presence, with any non-null string value, makes the info text visible.
     */
    public final static String EXTRA_EXEC_FROM_CALL = "executedFromCallActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_voip_acvitity);
        MaterialButton closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);

        if(getIntent().getStringExtra(EXTRA_EXEC_FROM_CALL)!= null){
            TextView infoText = findViewById(R.id.select_voip_info_text);
            infoText.setVisibility(View.VISIBLE);
        }

        String callOption = GenericHelper.getStringPreferenceValue(this, "calling_option", "notSet");
        // Only an exact "skype" selects the Skype option; "default", the "notSet" fallback or any
        // other value checks the default option.
        if("skype".equals(callOption)){
            RadioButton rb = findViewById(R.id.callingOption_skype);
            rb.setChecked(true);
        }else{
            RadioButton rb = findViewById(R.id.callingOption_default);
            rb.setChecked(true);
        }
    }

    public void onCloseClicked(View v) {
        finish();
    }

    /**
     * Views other than the two radio options write nothing, so the stored value changes only on a
     * recognised tap.
     */
    public void onItemClicked(View view){
        if(view.getId() == R.id.callingOption_default){
            GenericHelper.setStringPreferenceValue(this, "calling_option", "default");
        }else if(view.getId() == R.id.callingOption_skype){
            GenericHelper.setStringPreferenceValue(this, "calling_option", "skype");
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeButton) {
            onCloseClicked(v);
        }
    }

}
