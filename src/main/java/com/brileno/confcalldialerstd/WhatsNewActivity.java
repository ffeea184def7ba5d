/*
 * Shows release notes from an HTML string resource and records which release they were shown for
 * in the int preference "whats_new_displayed_for_version". shouldDisplayWhatsNew compares that
 * stored number with the whats_new_app_version string resource. onGotItPressed, reached through
 * onClick on the OK button, writes the current number and closes the screen.
 */
package com.brileno.confcalldialerstd;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneria.ccd.GenericHelper;
import com.ixneria.ccd.SettingsHelper;

import java.util.Date;

public class WhatsNewActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_new);
        Button btnOkButton = findViewById(R.id.btnOk);
        btnOkButton.setOnClickListener(this);
        WebView webview = findViewById(R.id.whatsNewWebView);
        String summary = getResources().getString(R.string.whats_new_content);
        webview.loadData(summary, "text/html", null);
    }

    public void onGotItPressed(View view) {
        try{
            // If the version resource is not an integer, -1 is stored instead, which makes
            // shouldDisplayWhatsNew return false from then on.
            GenericHelper.setIntPreferenceValue(WhatsNewActivity.this, "whats_new_displayed_for_version", Integer.parseInt(getResources().getString(R.string.whats_new_app_version)));
        }catch (Exception e){
            GenericHelper.setIntPreferenceValue(WhatsNewActivity.this, "whats_new_displayed_for_version",-1);
        }
        finish();
    }

    public static boolean shouldDisplayWhatsNew(Context context){
        int whatsNewDisplayedforVersion = GenericHelper.getIntPreferenceValue(context, "whats_new_displayed_for_version", 0);
        // Stays -1 when the resource does not parse, so no positive stored version is ever below
        // it and the final comparison returns false.
        int appVersion = -1;
        try{
            appVersion = Integer.parseInt(context.getResources().getString(R.string.whats_new_app_version));
        }catch (Exception e){
            //No-op
        }

        // A stored 0 is the preference default, meaning no version was ever recorded.
        if(whatsNewDisplayedforVersion == -1){
            return false;
        }else if(whatsNewDisplayedforVersion == 0){
            //if the app was first started today, mark the current version as already shown
            String firstTimeStartupDate = GenericHelper.getStringPreferenceValue(context, "first_time_startup_date", "");
            if("".equals(firstTimeStartupDate)){
                // With no recorded first-startup date nothing is shown and nothing is stored, so
                // the same check runs again next time.
                return false;
            }else if(firstTimeStartupDate.equals(SettingsHelper.FIRST_TIME_STARTUP_FORMAT.format(new Date()))){
                // A first start today counts as having seen this release, so an install skips the
                // notes for the version it was installed with.
                GenericHelper.setIntPreferenceValue(context, "whats_new_displayed_for_version", Integer.parseInt(context.getResources().getString(R.string.whats_new_app_version)));
                return false;
            }else{
                return true;
            }

        }else if(whatsNewDisplayedforVersion < appVersion){
            // Example: a stored 3 with the resource "4" gives 3 < 4, so the notes show; a stored 4
            // falls through to false.
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnOk) {
            onGotItPressed(v);
        }
    }
}
