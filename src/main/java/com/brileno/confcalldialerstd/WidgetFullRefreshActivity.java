/*
 * Starts WidgetFullService, whose onStartCommand makes every full widget reload its event list,
 * then closes at once so the refresh button opens no screen.
 */
package com.brileno.confcalldialerstd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class WidgetFullRefreshActivity extends Activity {
    private static final String TAG = "WidgetFullRefAct";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        startService(new Intent(getBaseContext(), WidgetFullService.class));
        finish();
    }
}
