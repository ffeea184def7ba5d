/*
 * onCreate fills in the subject, the three fields from the found values in the intent, and the
 * event text, where each run of digits gets a ClickSpan that calls back onClick(String). The Dial
 * button reads the three fields back and then places the call itself, hands the code to
 * DialHelper, or shows a toast and stays open.
 */
package com.ixneria.ccd.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brileno.confcalldialerstd.R;
import com.ixneria.ccd.DialHelper;
import com.ixneria.ccd.GenericHelper;
import com.ixneria.ccd.activity.util.ClickSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Select and dial: shows an event's subject and text, with every run of digits tappable, and three
 * fields for the phone number, conference code and leader pin. A tapped number goes into the
 * field that has focus.
 */
public class ViewEventActivity extends AppCompatActivity implements View.OnClickListener, ClickSpan.OnClickListener {

    /**
     * Only unbroken ASCII digits match, so 555-1234 becomes two tappable numbers, 555 and 1234.
     */
    private static final Pattern DIGITS = Pattern.compile("[0-9]+");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_event);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.eventSubject)).setText(intent.getStringExtra("eventSubject"));
        ((EditText) findViewById(R.id.phoneNumber)).setText(intent.getStringExtra("phoneNumFound"));
        ((EditText) findViewById(R.id.confCode)).setText(intent.getStringExtra("confCodeFound"));
        ((EditText) findViewById(R.id.confLeaderPin)).setText(intent.getStringExtra("leaderPinFound"));

        String content = intent.getStringExtra("eventContent");
        // Missing content is shown as empty text rather than passed to SpannableString as null.
        SpannableString spannableContent = new SpannableString(content == null ? "" : content);
        Matcher matcher = DIGITS.matcher(spannableContent);
        while (matcher.find()) {
            spannableContent.setSpan(new ClickSpan(this, matcher.group()), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView eventContent = (TextView) findViewById(R.id.eventContent);
        eventContent.setText(spannableContent);
        // Without LinkMovementMethod the TextView would not pass taps on to the spans.
        eventContent.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.btnDial).setOnClickListener(this);
    }

    @Override
    public void onClick(String word) {
        // A tap when no field has focus, or when another kind of view has focus, changes nothing.
        View focused = getWindow().getDecorView().findFocus();
        if (focused instanceof EditText) {
            ((EditText) focused).setText(word);
        }
    }

    /**
     * With a phone number the call is dialed directly, as a favorite is; without one the code goes
     * through the default gateway.
     */
    @Override
    public void onClick(View view) {
        String phoneNumber = ((EditText) findViewById(R.id.phoneNumber)).getText().toString();
        String confCode = ((EditText) findViewById(R.id.confCode)).getText().toString();
        String leaderPin = ((EditText) findViewById(R.id.confLeaderPin)).getText().toString();

        if (!"".equals(phoneNumber)) {
            String dialingString = GenericHelper.createDialingString(this, phoneNumber, confCode, leaderPin);
            // Without CALL_PHONE the permission is requested with code 101, and the method returns
            // without dialing or finishing.
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 101);
                return;
            }
            // Uri.encode keeps the commas, hashes and stars of the dialing string inside the tel
            // URI.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(dialingString))));
        } else if (!"".equals(confCode)) {
            DialHelper.dialWithConfCode(this, confCode, leaderPin, false, false);
        } else {
            Toast.makeText(this, R.string.select_and_dial_empty, Toast.LENGTH_LONG).show();
            // Returning here keeps the screen open so the user can fill in a field.
            return;
        }
        finish();
    }
}
