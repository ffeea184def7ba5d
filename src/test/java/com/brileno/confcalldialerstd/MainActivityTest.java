/*
 * Covers what the main screen does when it starts: the events tab and its layout, the calendar
 * permission, automatic gateway import by calendar account domain, the what's-new screen and the
 * rating prompt. Each test prepares calendars, permissions or preferences before startMain, then
 * follows the screens it is expected to start.
 */
package com.brileno.confcalldialerstd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.ixneria.ccd.GenericHelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTodaysEventWithItsCodeBelowTheToolbar() {
        event("Weekly sync", 9, "Conference code: 123456", "");

        MainActivity main = startMain();
        View screen = main.getWindow().getDecorView();
        // Measures and lays out the window at 1080 by 1800 pixels so views get real sizes; without
        // this, the heights checked below would stay 0.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1800);

        assertEquals("[9:00 am | Weekly sync | Code: 123456]", Start.rows(main.findViewById(R.id.eventList)).toString());
        // Both heights above zero show that the list and the button are each given space in the
        // layout.
        assertTrue(main.findViewById(R.id.eventList).getHeight() > 0);
        assertTrue(main.findViewById(R.id.btnMyConfCall).getHeight() > 0);
    }

    @Test
    public void tabsFillOnceCalendarPermissionIsGranted() {
        event("Weekly sync", 9, "Conference code: 123456", "");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR);
        MainActivity main = startMain();
        // The events list has no adapter while the calendar permission is denied.
        assertNull(((ListView) main.findViewById(R.id.eventList)).getAdapter());

        allowAsked(main);

        assertEquals(1, Start.rows(main.findViewById(R.id.eventList)).size());
    }

    @Test
    public void automaticImportOffersEveryGatewayOfTheSupportedDomainsAndAddsTheTickedOnes() {
        // Two calendars whose account domains the automatic import is expected to recognise.
        Start.addCalendar(2, "Company", "me@capgemini.com");
        Start.addCalendar(3, "Former", "me@hp.com");
        startMain();
        open(AutomaticGatewayImportDialog.class, started(AutomaticGatewayImportDialog.class));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SelectEntriesForImport select = open(SelectEntriesForImport.class, started(SelectEntriesForImport.class));
        ListView entries = select.findViewById(R.id.importerEntriesList);
        // The expected count is 113 entries; the next check looks for one full country name and
        // one short code among them.
        assertEquals(113, entries.getCount());
        assertTrue(Start.rows(entries).containsAll(List.of("United States Toll Free", "AR")));
        // Ticks rows 0 and 2, which the final assertion expects to become APJ and Argentina.
        tapRow(entries, 0);
        tapRow(entries, 2);

        tap(select, R.string.import_selected);
        resumeMain();

        assertEquals("[APJ, Argentina]", Start.rows(main.get().findViewById(R.id.bridgesList)).toString());
    }

    @Test
    public void whatsNewOpensAfterAnEarlierFirstStartUntilGotIt() {
        // A first-start date in the past makes the start open WhatsNewActivity.
        GenericHelper.setStringPreferenceValue(RuntimeEnvironment.getApplication(), "first_time_startup_date", "2020-01-31");
        startMain();
        WhatsNewActivity whatsNew = open(WhatsNewActivity.class, started(WhatsNewActivity.class));

        whatsNew.findViewById(R.id.btnOk).performClick();
        // Starting again after OK must not open the what's-new screen a second time.
        startMain();

        assertNull(started(WhatsNewActivity.class));
    }

    @Test
    public void rateOpensTheStoreAfterEnoughLaunchesAndDays() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("app_rater_launch_count", 6).putLong("app_rater_first_launch", System.currentTimeMillis() - 4 * 86400000L).apply();
        startMain();

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The positive button opens the store page for the app's package id.
        assertEquals("market://details?id=com.brileno.confcalldialerstd", started("android.intent.action.VIEW").getDataString());
    }
}
