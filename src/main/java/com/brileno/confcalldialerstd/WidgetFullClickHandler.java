/*
 * Receives a tap on a row of the full widget list and forwards it. Rows with a conference code
 * open CallActivity with that code, and rows without one open the calendar event. The row's
 * confCode and EVENT_ID extras come from the fill-in intent built in WidgetFullRemoteViewFactory.
 * Every path finishes this activity after starting the next screen.
 */
package com.brileno.confcalldialerstd;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;

import com.ixneria.ccd.GenericHelper;

public class WidgetFullClickHandler extends Activity {

    public static final String EVENT_ID = "eventId";
    private static final String TAG = "WidgetFullClickHandler";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String confCode = getIntent().getStringExtra("confCode");
        Log.d(TAG, "Conf code:" + confCode);
        // Only an empty code opens the calendar event, through the no-code tip unless that was
        // turned off. Any other value, including a missing extra, goes to CallActivity.
        if ("".equals(confCode)) {
            String eventId = getIntent().getStringExtra(EVENT_ID);
            // The tip is skipped only when the preference holds exactly "no"; an unset preference
            // shows it.
            if (!"no".equals(GenericHelper.getStringPreferenceValue(this, "tip_display_no_conference_code", ""))) {
                // The event id extra must be a decimal long string here and in the calendar URI
                // below, or parsing throws.
                startActivity(new Intent(this, NoConferenceCodeTipActivity.class).putExtra(NoConferenceCodeTipActivity.EXTRA_EVENT_ID, Long.parseLong(eventId)));
                finish();
                return;
            }
            Uri calUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.valueOf(eventId));
            Intent intentOpenCal = new Intent(Intent.ACTION_VIEW).setData(calUri);
            startActivity(intentOpenCal);
        } else {
            Intent intent = new Intent(this, CallActivity.class);
            intent.putExtra("confCode", confCode);
            startActivity(intent);
        }

        finish();
    }
}
