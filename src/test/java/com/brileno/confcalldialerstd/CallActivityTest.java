/*
 * Drives CallActivity through intents carrying confCode and, optionally, confLeaderPin, against a
 * gateway Berlin at +4930123 whose format from addGateway is phone-number,,conf-code,#, so code
 * 111 is dialed as +4930123,,111,#. The tests check the dialed number, the screens started along
 * the way and the toast, and they follow each started screen by opening it from its intent.
 */
package com.brileno.confcalldialerstd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixneria.ccd.GenericHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CallActivityTest extends AppTest {

    @Before
    public void setUpGateway() {
        addGateway("Berlin", "+4930123");
    }

    private static Intent call(String confCode, String leaderPin) {
        Intent call = new Intent(RuntimeEnvironment.getApplication(), CallActivity.class).putExtra("confCode", confCode);
        return leaderPin == null ? call : call.putExtra("confLeaderPin", leaderPin);
    }

    @Test
    public void severalCodesOfferAPickList() {
        // A semicolon-separated code offers each code as a row; row 1 holds 222, and tapping it
        // restarts CallActivity with that code.
        CallActivity screen = open(CallActivity.class, call("111;222", null));

        tapRow(screen.findViewById(R.id.eventList), 1);

        assertEquals("222", started(CallActivity.class).getStringExtra("confCode"));
    }

    @Test
    public void callIsPlacedOnceCallingIsAllowed() {
        // Calling is denied first, so the screen must ask for it and stay open until allowAsked
        // grants it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        CallActivity screen = open(CallActivity.class, call("111", null));
        assertFalse(screen.isFinishing());

        allowAsked(screen);

        assertEquals("tel:" + Uri.encode("+4930123,,111,#"), dialed());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void joinAsLeaderIsAskedWhenThePinIsNotAlwaysUsed() {
        // With the always-use-pin setting off, a pin leads to the join-as-leader question, and yes
        // restarts CallActivity.
        GenericHelper.setBooleanPreferenceValue(RuntimeEnvironment.getApplication(), "pref_always_use_leader_pin_if_avail", false);
        open(CallActivity.class, call("111", "999"));
        JoinAsLeaderDialogActivity question = open(JoinAsLeaderDialogActivity.class, started(JoinAsLeaderDialogActivity.class));

        tap(question, R.string.yes);
        open(CallActivity.class, started(CallActivity.class));

        assertEquals("tel:" + Uri.encode("+4930123,,111,#**,999#1"), dialed());
    }

    @Test
    public void delayAndSeparatorSettingsShapeTheNumber() {
        // A delay of 4 gives four commas after the number, and * is the separator between code and
        // pin; the toast shows the code in groups of three.
        setting("pref_delay_between_number_and_code_key", "4");
        setting("conf_code_leader_pin_separator", "*");
        setting("conf_call_code_display_time_new", "LONG");

        open(CallActivity.class, call("111222", "999"));

        assertEquals("tel:" + Uri.encode("+4930123,,,,111222,*,999#1"), dialed());
        assertEquals("Conference code: 111 222\nLeader pin: 999", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void genesysCallWrapsCodeAndPinInStars() {
        open(CallActivity.class, call("111", "999").putExtra("isGenesys", true)
                .putExtra("directPhoneNumber", "18005551234").putExtra("isDirectGatewayCall", true));

        assertEquals("tel:" + Uri.encode("18005551234,,*111*,*,999*"), dialed());
    }

    @Test
    public void withoutTelephonyTheCallingOptionIsAskedFirst() {
        // Without telephony the first call asks for a calling option; once Skype is chosen, the
        // next call opens the store page for that app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        open(CallActivity.class, call("111", null));
        SelectVoipActivity options = open(SelectVoipActivity.class, started(SelectVoipActivity.class));
        options.findViewById(R.id.callingOption_skype).performClick();

        open(CallActivity.class, call("111", null));

        assertEquals("market://details?id=com.skype.raider", started(Intent.ACTION_VIEW).getDataString());
    }
}
