/*
 * Joins the call for a current event. When no events load it shows a toast and closes, with one
 * event it dials at once, and with several it lists their subjects for the user to pick.
 * kickOffEvent sends direct-gateway and conference-code events to CallActivity and dials any other
 * event's number with ACTION_CALL. When CALL_PHONE is missing that intent is parked in
 * callAfterGrant. Callers finish right away unless a call is parked, and
 * onRequestPermissionsResult then places or drops the call and closes the screen.
 */
package com.brileno.confcalldialerstd;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneria.ccd.bean.EventEntries;
import com.ixneria.ccd.bean.EventEntry;

import java.util.ArrayList;
import java.util.List;

public class JoinCurrentCallActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "JoinCurrentCallActivity";

    /**
     * The call that waits for the CALL_PHONE grant; null when none waits.
     */
    private Intent callAfterGrant;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventEntries eventEntries = new EventEntries(this, true);

        // Covers both a null list and an empty one.
        if (eventEntries.eventEntries == null || eventEntries.eventEntries.size() == 0) {
            Toast.makeText(this, getResources().getString(R.string.widget_my_conf_call_join_no_call), Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        } else if (eventEntries.eventEntries.size() == 1) {

            // A single event needs no picker, so no layout is set before finishing. A call that
            // waits for the permission keeps the screen open until the answer.
            kickOffEvent(eventEntries.eventEntries.get(0));
            if (callAfterGrant == null) {
                finish();
            }
        } else {

            setContentView(R.layout.select_event);

            // Declared final so the click listener can use it. Subjects are added in the same
            // order, so a list position indexes this list directly.
            final ArrayList<EventEntry> events = eventEntries.eventEntries;
            List<String> eventSubjects = new ArrayList<String>();

            for (EventEntry entry : events) {
                eventSubjects.add(entry.subject);
            }

            ListView eventListView = (ListView) findViewById(R.id.eventList);
            ArrayAdapter<String> subjectAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, eventSubjects);

            eventListView.setAdapter(subjectAdapter);

            eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    EventEntry entry = events.get(position);

                    kickOffEvent(entry);

                    if (callAfterGrant == null) {
                        finish();
                    }
                }
            });
        }
    }

    public void kickOffEvent(EventEntry entry) {

        Log.d(TAG, "Event: " + entry.toString());

        if (entry.isDirectGatewayCall) {

            Intent intent = new Intent(this, CallActivity.class);
            intent.putExtra("confCode", entry.confCodeRetrieved);
            // The leader PIN extra is only added when non-empty, so CallActivity never receives an
            // empty PIN.
            if (entry.leaderPinRetrieved != null && !"".equals(entry.leaderPinRetrieved)) {
                intent.putExtra("confLeaderPin", entry.leaderPinRetrieved);
            }
            intent.putExtra("directPhoneNumber", entry.phoneNumRetrieved);
            intent.putExtra("isDirectGatewayCall", entry.isDirectGatewayCall);
            startActivity(intent);
        } else if (!"".equals(entry.confCodeRetrieved)) {

            Intent intent = new Intent(this, CallActivity.class);
            intent.putExtra("confCode", entry.confCodeRetrieved);
            if (entry.leaderPinRetrieved != null && !"".equals(entry.leaderPinRetrieved)) {
                intent.putExtra("confLeaderPin", entry.leaderPinRetrieved);
            }
            intent.putExtra("directPhoneNumber", entry.phoneNumRetrieved);

            startActivity(intent);
        } else {

            // A number of 5551234 becomes the URI "tel:5551234".
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + entry.phoneNumRetrieved));
            // CALL_PHONE is a runtime permission from API 23. When it is missing, the call waits
            // for onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                callAfterGrant = intent;
                // Request code 101 is the value onRequestPermissionsResult checks.
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 101);
            } else {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial shows a toast; a grant places the waiting call. Either way the screen closes.
        if (requestCode == 101) {
            // An empty result array means the request was interrupted, so it is handled like a
            // denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Until you grant the permission, the application will NOT work. Go to Settings and update it manually.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            startActivity(callAfterGrant);
            finish();
        }
    }

    public void onCancelButtonPressed(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
    }
}
