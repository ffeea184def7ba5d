/*
 * A single Send button reads the message field, rejects it when empty, and otherwise hands it to a
 * mail app with the app name as subject before closing.
 */
package com.ixneria.ccd.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brileno.confcalldialerstd.R;

/**
 * Sends the user's message to the feedback address through the mail app.
 */
public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        findViewById(R.id.btnSend).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String message = ((EditText) findViewById(R.id.feedbackMessage)).getText().toString();
        // Trimming makes a message of only spaces or line breaks count as empty.
        if ("".equals(message.trim())) {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // ACTION_SENDTO with a mailto URI is answered by mail apps; the screen finishes as soon as
        // the intent is handed off, whether or not the mail is sent.
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_address)));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        mailIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(mailIntent);
        finish();
    }
}
