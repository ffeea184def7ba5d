package com.brileno.confcalldialerstd;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneria.ccd.bean.EventEntries;
import com.ixneria.ccd.bean.EventEntry;

/**
 * Receives only an event ID, matches it with the proper event, gathers its data and
 * kicks off the call.
 */
public class JoinCallWithIdActivity extends AppCompatActivity {

    private static final String TAG = "JoinCallWithIdActivity";
    public static final String EXTRA_EVENT_ID = "extraEventId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an event ID there is nothing to look up, so the activity closes with a toast.
        String eventId = getIntent().getStringExtra(EXTRA_EVENT_ID);

        if (eventId == null) {
            Toast.makeText(this, getResources().getString(R.string.cannot_find_event_id), Toast.LENGTH_LONG).show();
            Log.e(TAG, "Couldnt find event ID, finishing");
            finish();
            return;
        }

        // Events are matched by exact ID string. If no event matches, no call is started and the
        // screen closes.
        for (EventEntry entry : new EventEntries(this).eventEntries) {
            if (eventId.equals(entry.id)) {
                Intent intent = new Intent(this, CallActivity.class);
                intent.putExtra("confCode", entry.confCodeRetrieved);
                intent.putExtra("confLeaderPin", entry.leaderPinRetrieved);
                intent.putExtra("directPhoneNumber", entry.phoneNumRetrieved);
                intent.putExtra("isDirectGatewayCall", entry.isDirectGatewayCall);
                startActivity(intent);
                finish();
            }
        }
        finish();
    }
}
