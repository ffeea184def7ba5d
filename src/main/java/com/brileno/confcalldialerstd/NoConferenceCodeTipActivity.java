/*
 * Shows a tip for a calendar event that has no recognised conference code. Either button opens
 * that event in whichever app handles calendar event views and then closes the tip. The second
 * button also stores "no" under "tip_display_no_conference_code". The event id arrives as a long
 * extra and is read in onCreate, before any button can use it.
 */
package com.brileno.confcalldialerstd;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneria.ccd.GenericHelper;

import java.util.List;

public class NoConferenceCodeTipActivity extends AppCompatActivity implements View.OnClickListener {

	public static final String EXTRA_EVENT_ID = "extraEventId";

	private long eventId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    Bundle pars = getIntent().getExtras();	    
	    // getLong returns 0 when the extra is absent, and openInvite would then build a URI for
	    // event 0.
	    eventId = pars.getLong(EXTRA_EVENT_ID);

		setContentView(R.layout.activity_no_conference_code_tip);
		
		Button btn = findViewById(R.id.btnOk);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.btnOkNeverAgain);
		btn.setOnClickListener(this);		
	}
	
	public void onGotItPressed(View view) {
		openInvite();
		finish();
	}
	
	public void onGotItAndNeverAgainPressed(View view) {
		GenericHelper.setStringPreferenceValue(this, "tip_display_no_conference_code", "no");
		openInvite();
		finish();
	}

    private void openInvite() {
    	// Builds the provider URI for the single event by appending its id to the events content
    	// URI.
    	Uri selectedEventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
    	Intent openIntent = new Intent(Intent.ACTION_VIEW).setData(selectedEventUri);

    	//  check if there are any packages that can handle the intent, if so use it, otherwise display a message
    	PackageManager packageManager = getPackageManager();
		// Handlers are looked up first, because startActivity with no matching activity throws
		// ActivityNotFoundException; without one, only a toast is shown.
		List<ResolveInfo> list = packageManager.queryIntentActivities(openIntent, 0);
		if (list.size() > 0) {
			startActivity(openIntent);
		} else {
			Toast.makeText(this, getResources().getString(R.string.no_activity_to_handle_intent), Toast.LENGTH_LONG).show();
		}				
    }

	@Override
	public void onClick(View view) {
		// Only two buttons are registered, so any view other than btnOk is treated as the
		// never-again button.
		if (view.getId() == R.id.btnOk) {
			this.onGotItPressed(view);	
		} else {
			this.onGotItAndNeverAgainPressed(view);
		}		
	}

}
