/*
 * Drives the today's-events list on the main screen with calendar rows, settings and taps, and
 * checks both the rows shown and the dial string passed on to the call screen. Each test seeds
 * calendars, events, gateways or preferences before startMain. Tests that change prefixes
 * afterwards resume the main screen or use the refresh menu item before reading rows. Expected
 * dial strings are written in plain text and wrapped in Uri.encode, the same way the tel: URI is
 * encoded.
 */
package com.brileno.confcalldialerstd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ixneria.ccd.GenericHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class EventsTest extends AppTest {

    private ListView events() {
        return main.get().findViewById(R.id.eventList);
    }

    @Test
    public void todaysCallsShowTheFoundCodePinAndNumberOfTheSelectedCalendars() {
        Start.addCalendar(2, "Home", "me@home.example");
        event("Sync", 9, "Conference code: 123456", "Leader: 9876");
        // A bare phone number with no code is expected to show as a Number part with its spaces
        // removed, so +1 555 123 4567 becomes +15551234567.
        event("Review", 10, "+1 555 123 4567", "");
        // This event goes into calendar 2, which the selected_calendars value "1;" leaves out, so
        // it must not appear even though its text holds a code.
        Start.addEvent(2, Start.today(11, 0), Start.today(12, 0), "Dentist", "Conference code: 555666", "");
        setting("selected_calendars", "1;");

        startMain();

        assertEquals("[9:00 am | Sync | Code: 123456, 10:00 am | Review | Number: +15551234567]", Start.rows(events()).toString());
        // The leader pin is not part of the row text; it is read from the first event's second
        // text, "Leader: 9876".
        assertEquals("9876", MainActivity.eventEntries.eventEntries.get(0).leaderPinRetrieved);
    }

    @Test
    public void windowModeShowsOnlyTheEventsAroundNow() {
        long now = System.currentTimeMillis();
        // Soon runs from 30 to 60 minutes ahead (1800000 and 3600000 ms) and Later from 4 to 5
        // hours ahead, so with 1 past and 2 future hours only Soon falls inside the window.
        Start.addEvent(1, now + 1800000, now + 3600000, "Soon", "passcode 123456", "");
        Start.addEvent(1, now + 4 * 3600000, now + 5 * 3600000, "Later", "passcode 654321", "");
        setting("event_display_mode", "2");
        setting("events_visibility_hours_past", "1");
        setting("events_visibility_hours_future", "2");

        startMain();

        assertEquals(1, Start.rows(events()).size());
        // The time prefix depends on the current clock, so only the end of the row is compared.
        assertEquals(true, Start.rows(events()).get(0).endsWith("Soon | Code: 123456"));
    }

    @Test
    public void tapDialsTheCodeThroughTheDefaultGateway() {
        addGateway("Berlin", "+4930123");
        event("Sync", 9, "Conference code: 123456", "");
        startMain();

        tapRow(events(), 0);
        open(CallActivity.class, started(CallActivity.class));

        // With one gateway, that gateway is the default: the expected string is its number, two
        // pause commas, the code, then a comma and #.
        assertEquals("tel:" + Uri.encode("+4930123,,123456,#"), dialed());
    }

    @Test
    public void popupOffersTheDialItemsAndRemembersTheChosenGateway() {
        addGateway("Berlin", "+4930123");
        addGateway("Austin", "+1512123");
        event("Sync", 9, "Conference code: 123456", "");
        startMain();

        Menu menu = longPressRow(events(), 0).getMenu();
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped, so the list holds only what the popup actually shows.
            if (menu.getItem(i).isVisible()) {
                shown.add(menu.getItem(i).getItemId());
            }
        }
        assertEquals(List.of(R.id.add_to_favorites, R.id.menu_dial, R.id.menu_select_gateway, R.id.menu_dial_select_all, R.id.menu_view), shown);

        longPressRow(events(), 0, R.id.menu_select_gateway);
        DialWithSelectedGatewayActivity select = open(DialWithSelectedGatewayActivity.class, started(DialWithSelectedGatewayActivity.class));
        ((CheckBox) select.findViewById(R.id.setAsDefaultMapping)).setChecked(true);
        // Rows are in name order, so row 0 is Austin; with the box ticked, Austin is stored as the
        // gateway for this code.
        tapRow(select.findViewById(R.id.gatewaySelectionList), 0);
        open(CallActivity.class, started(CallActivity.class));
        assertEquals("tel:" + Uri.encode("+1512123,,123456,#"), dialed());

        // A plain tap afterwards still dials Austin and not Berlin, the first gateway added, which
        // shows the mapping was kept.
        tapRow(events(), 0);
        open(CallActivity.class, started(CallActivity.class));
        assertEquals("tel:" + Uri.encode("+1512123,,123456,#"), dialed());
    }

    @Test
    public void addedPrefixRefreshesTheList() throws Exception {
        event("Sync", 9, "meeting key: 4455667", "");
        startMain();
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        PreferencesActivity settings = open(PreferencesActivity.class, started(PreferencesActivity.class));
        ManagedPreferenceListActivity prefixes = open(ManagedPreferenceListActivity.class, new Intent().putExtra("dataType", "confCode"));
        ((EditText) prefixes.findViewById(R.id.newPreference)).setText("meeting key:");
        // SharedPreferences holds its listeners weakly, so the settings screen must keep its own.
        for (int i = 0; i < 5; i++) {
            System.gc();
            Thread.sleep(50);
        }
        prefixes.findViewById(R.id.buttonAdd).performClick();
        // Runs later AsyncTasks inline on the calling thread, so the reload that follows the
        // resume finishes before the assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        settings.finish();
        resumeMain();
        idle();

        // The row is expected to show the code that follows the newly added "meeting key:" prefix.
        assertEquals("[9:00 am | Sync | Code: 4455667]", Start.rows(events()).toString());
    }

    @Test
    public void refreshUsesTheCurrentLeaderPinPrefixesAndTheRebuiltRowsDial() {
        addGateway("Berlin", "+4930123");
        event("Sync", 9, "Conference code: 123456", "host key: 4321");
        startMain();
        ManagedPreferenceListActivity prefixes = open(ManagedPreferenceListActivity.class, new Intent().putExtra("dataType", "leaderPin"));
        ((EditText) prefixes.findViewById(R.id.newPreference)).setText("host key");
        prefixes.findViewById(R.id.buttonAdd).performClick();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The prefix was added after the rows were built, so the refresh must rebuild them with
        // the new prefix before the tap can pick up the pin.
        shadowOf(main.get()).clickMenuItem(R.id.menu_refresh);
        idle();
        tapRow(events(), 0);
        open(CallActivity.class, started(CallActivity.class));

        // The leader pin 4321 comes after the code's # as **,4321#1.
        assertEquals("tel:" + Uri.encode("+4930123,,123456,#**,4321#1"), dialed());
    }

    @Test
    public void joinAsLeaderAnswersDialTheEventsOwnNumber() {
        addGateway("Berlin", "+4930123");
        // With this preference off, each tap is expected to ask through JoinAsLeaderDialogActivity
        // instead of adding the pin on its own.
        GenericHelper.setBooleanPreferenceValue(RuntimeEnvironment.getApplication(), "pref_always_use_leader_pin_if_avail", false);
        event("Sync", 9, "+44 20 7946 0000,,987654#", "Leader: 4242");
        startMain();

        // The same tap runs twice, once per answer, so the dialog must be shown again on the
        // second tap.
        for (int answer : new int[]{R.string.yes, R.string.no}) {
            tapRow(events(), 0);
            open(CallActivity.class, started(CallActivity.class));
            tap(open(JoinAsLeaderDialogActivity.class, started(JoinAsLeaderDialogActivity.class)), answer);
            open(CallActivity.class, started(CallActivity.class));
            // substring(4) drops "tel:" and Uri.decode undoes the encoding; both answers dial the
            // event's own number instead of the Berlin gateway, and yes adds **,4242#1.
            assertEquals(answer == R.string.yes ? "+442079460000,,987654,#**,4242#1" : "+442079460000,,987654,#", Uri.decode(dialed().substring(4)));
        }
    }

    @Test
    public void myConferenceCallAsksForTheCodeThenCallsWithThePin() {
        addGateway("Berlin", "+4930123");
        startMain();
        // No code is saved yet, so the first press opens ConfCodeDialogActivity; the second press,
        // after saving, goes straight to the call.
        main.get().findViewById(R.id.btnMyConfCall).performClick();
        ConfCodeDialogActivity dialog = open(ConfCodeDialogActivity.class, started(ConfCodeDialogActivity.class));
        ((EditText) dialog.findViewById(R.id.confCode)).setText("5556667");
        ((EditText) dialog.findViewById(R.id.confLeaderPin)).setText("1234");
        dialog.findViewById(R.id.btnSave).performClick();

        main.get().findViewById(R.id.btnMyConfCall).performClick();
        open(CallActivity.class, started(CallActivity.class));

        assertEquals("tel:" + Uri.encode("+4930123,,5556667,#**,1234#1"), dialed());
    }
}
