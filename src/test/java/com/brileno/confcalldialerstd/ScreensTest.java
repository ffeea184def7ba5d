/*
 * Checks the event viewer's select-and-dial flow, the drawer's help link and the feedback screen.
 * tapNumber imitates tapping a number in the event text by focusing the target field and then
 * calling each ClickSpan whose word matches. The empty-input cases expect a toast and no started
 * call or mail activity.
 */
package com.brileno.confcalldialerstd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.ixneria.ccd.activity.FeedbackActivity;
import com.ixneria.ccd.activity.ViewEventActivity;
import com.ixneria.ccd.activity.util.ClickSpan;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

    private static void tapNumber(ViewEventActivity screen, int field, String number) {
        // Focus decides which field the tapped word fills, so it is set before the click.
        screen.findViewById(field).requestFocus();
        TextView content = screen.findViewById(R.id.eventContent);
        for (ClickSpan span : ((Spanned) content.getText()).getSpans(0, content.length(), ClickSpan.class)) {
            // Spans are matched on their mWord text, and each matching span is clicked.
            if (number.equals(span.mWord)) {
                span.onClick(content);
            }
        }
    }

    @Test
    public void selectAndDialDialsTheTappedNumbers() {
        // The text has no labelled code, so the test picks both the number and the code by hand.
        event("Sync", 9, "Room 4", "Dial 5551234 and enter 998877");
        startMain();
        tapRow(main.get().findViewById(R.id.eventList), 0);
        ViewEventActivity screen = open(ViewEventActivity.class, started(ViewEventActivity.class));
        tapNumber(screen, R.id.phoneNumber, "5551234");
        tapNumber(screen, R.id.confCode, "998877");

        screen.findViewById(R.id.btnDial).performClick();

        // The picked number and code form 5551234,,998877,#, with no gateway in front.
        assertEquals("tel:" + Uri.encode("5551234,,998877,#"), dialed());
    }

    @Test
    public void selectAndDialWithEmptyFieldsDialsNothing() {
        // Opened with only a subject, so both the number and code fields are empty.
        ViewEventActivity screen = open(ViewEventActivity.class, new Intent().putExtra("eventSubject", "Sync"));

        screen.findViewById(R.id.btnDial).performClick();

        assertEquals(screen.getString(R.string.select_and_dial_empty), ShadowToast.getTextOfLatestToast());
        assertNull(started(CallActivity.class));
    }

    @Test
    public void drawerHelpOpensTheGuide() {
        NavigationView drawer = startMain().findViewById(R.id.nav_view);

        drawer.getMenu().performIdentifierAction(R.id.menu_help, 0);

        assertEquals("http://help.example/guide", started(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void feedbackOpensTheMailApp() {
        shadowOf(startMain()).clickMenuItem(R.id.feedback);
        FeedbackActivity feedback = open(FeedbackActivity.class, started(FeedbackActivity.class));
        ((EditText) feedback.findViewById(R.id.feedbackMessage)).setText("Works well");

        feedback.findViewById(R.id.btnSend).performClick();

        Intent mail = started(Intent.ACTION_SENDTO);
        // The mail goes to the feedback address resource, with the app name as its subject.
        assertEquals("mailto:" + feedback.getString(R.string.feedback_address), mail.getDataString());
        assertEquals(feedback.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void emptyFeedbackIsNotSent() {
        FeedbackActivity feedback = open(FeedbackActivity.class, new Intent());

        feedback.findViewById(R.id.btnSend).performClick();

        assertEquals(feedback.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        // No mail intent is started when the message is empty.
        assertNull(started(Intent.ACTION_SENDTO));
    }
}
