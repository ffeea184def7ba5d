/*
 * Checks GenericHelper's building of dialing strings, its phone number detection and its removal
 * of an item from a multi-value preference. Also checks DatabaseHelper's gateway import, rename
 * and delete, all on the Robolectric application context.
 */
package com.ixneria.ccd;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dialingStringFollowsThePauseSettingAndAddsThePin() {
        // By default two commas of pause go before the code, and the code ends with ",#". Setting
        // the delay to "3" gives three commas and appends the pin as "**,4321#1". A delay of "1"
        // gives one comma. A null pin adds nothing, and an empty code drops the pause and the code
        // part entirely.
        assertEquals("+15551234567,,987654,#", GenericHelper.createDialingString(context, "+15551234567", "987654", ""));
        GenericHelper.setStringPreferenceValue(context, "pref_delay_between_number_and_code_key", "3");
        assertEquals("+15551234567,,,987654,#**,4321#1", GenericHelper.createDialingString(context, "+15551234567", "987654", "4321"));
        GenericHelper.setStringPreferenceValue(context, "pref_delay_between_number_and_code_key", "1");
        assertEquals("+15551234567,987654,#", GenericHelper.createDialingString(context, "+15551234567", "987654", null));
        assertEquals("+15551234567**,4321#1", GenericHelper.createDialingString(context, "+15551234567", "", "4321"));
    }

    @Test
    public void onlyNumbersWithAPlusAreDetected() {
        // Only numbers that start with "+" are detected, and their spaces, hyphens and dots are
        // stripped. "+12" is too short, and "+12a" is skipped because a letter follows it.
        assertEquals(List.of("+15551234567", "+442012345678"), GenericHelper.detectPhoneNumber("Call +1 555-123.4567; or +44 20 1234 5678"));
        assertEquals(List.of(), GenericHelper.detectPhoneNumber("Call 555 123 4567 or +12"));
        assertEquals(List.of("+15551234567"), GenericHelper.detectPhoneNumber("Room +12a, call +1 555 123 4567"));
    }

    @Test
    public void removedItemLeavesItsSeparator() {
        GenericHelper.setStringPreferenceValue(context, "leader_pin_prefixes", "a;b;c");

        // The removed item leaves an empty slot between its separators, giving "a;;c".
        GenericHelper.removeItemFromMultiStringPrefence(context, "leader_pin_prefixes", "b", "", ";");

        assertEquals("a;;c", GenericHelper.getStringPreferenceValue(context, "leader_pin_prefixes", ""));
    }

    @Test
    public void gatewaysImportRenameAndPromoteTheDefault() {
        DatabaseHelper db = DatabaseHelper.getInstance(context, context.getResources());
        db.createTablesIfNotThere();
        db.addBridge("Office", "+100", "phone-number,,conf-code,#");

        // The import string holds entries split by "|", each as name;phone;default;format.
        // "broken;entry" is skipped, so two entries are imported. The second "Office" is renamed
        // "Office 1" and does not take over as default. The configuration lists "beta" before
        // "Office".
        assertEquals(2, db.importGateways("Office;+200;y;phone-number,,conf-code,#|broken;entry|beta;+300;n;phone-number,,conf-code#|"));
        assertEquals("beta;+300;n;phone-number,,conf-code#|Office;+100;y;phone-number,,conf-code,#|Office 1;+200;n;phone-number,,conf-code,#|",
                db.getConfigurationString());

        // Renaming changes the gateway's name, phone and format together. Deleting the default
        // "Office" leaves "Annex" as the new default.
        db.updateBridge("Office 1", "Annex", "+201", "phone-number,,conf-code#");
        db.deleteBridge("Office");

        assertEquals("Annex;+201;y;phone-number,,conf-code#|beta;+300;n;phone-number,,conf-code#|", db.getConfigurationString());
    }
}
