package com.brileno.confcalldialerstd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.ixneria.ccd.GenericHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTodaysEventWithItsCode() {
        event("Weekly sync", 9, "Conference code: 123456", "");

        MainActivity main = startMain();

        assertEquals("[9:00 am | Weekly sync | Code: 123456]", Start.rows(main.findViewById(R.id.eventList)).toString());
    }

    @Test
    public void tabsFillOnceCalendarPermissionIsGranted() {
        event("Weekly sync", 9, "Conference code: 123456", "");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR);
        MainActivity main = startMain();
        assertNull(((ListView) main.findViewById(R.id.eventList)).getAdapter());

        Start.grantPermissions();
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CALENDAR}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(1, Start.rows(main.findViewById(R.id.eventList)).size());
    }

    @Test
    public void automaticImportAddsTheTickedBuiltInGateways() {
        Start.addCalendar(2, "Company", "me@capgemini.com");
        startMain();
        open(AutomaticGatewayImportDialog.class, started(AutomaticGatewayImportDialog.class));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SelectEntriesForImport select = open(SelectEntriesForImport.class, started(SelectEntriesForImport.class));
        ListView entries = select.findViewById(R.id.importerEntriesList);
        tapRow(entries, 0);
        tapRow(entries, 2);

        tap(select, R.string.import_selected);
        resumeMain();

        assertEquals("[AR, AU]", Start.rows(main.get().findViewById(R.id.bridgesList)).toString());
    }

    @Test
    public void whatsNewOpensAfterAnEarlierFirstStartUntilGotIt() {
        GenericHelper.setStringPreferenceValue(RuntimeEnvironment.getApplication(), "first_time_startup_date", "2020-01-31");
        startMain();
        WhatsNewActivity whatsNew = open(WhatsNewActivity.class, started(WhatsNewActivity.class));

        whatsNew.findViewById(R.id.btnOk).performClick();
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

        assertEquals("market://details?id=com.brileno.confcalldialerstd", started("android.intent.action.VIEW").getDataString());
    }
}
