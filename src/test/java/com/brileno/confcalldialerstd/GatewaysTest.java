/*
 * Exercises the gateway tab: the default tick, add, edit, delete and call, and the
 * conf_code_gateway_mapping preference that ties codes to gateway names. startWithGateways seeds
 * gateways and opens tab 1, and ticks() turns the rows into text so one assertion covers both
 * order and default. Renames and deletes are checked against both the list and the stored JSON,
 * since a mapping must follow its gateway. The last two tests cover a denied call permission and a
 * dropped BRIDGES table.
 */
package com.brileno.confcalldialerstd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixneria.ccd.DatabaseHelper;
import com.ixneria.ccd.GenericHelper;
import com.ixneria.ccd.bean.FavoriteBean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class GatewaysTest extends AppTest {

    private MainActivity startWithGateways(String... names) {
        for (String name : names) {
            // Each number is +100 followed by the name's length, so Berlin gets +1006 and Austin
            // gets +1006 as well; only the names tell them apart.
            addGateway(name, "+100" + name.length());
        }
        startMain();
        ((TabHost) main.get().findViewById(R.id.tabHost)).setCurrentTab(1);
        return main.get();
    }

    private ListView gateways() {
        return main.get().findViewById(R.id.bridgesList);
    }

    /**
     * The rows with a tick start with "[x]".
     */
    private String ticks() {
        // Builds text such as "[ ]Austin [x]Berlin": a box mark, the label and a space for each
        // row, with the last space trimmed.
        StringBuilder ticks = new StringBuilder();
        for (int i = 0; i < gateways().getAdapter().getCount(); i++) {
            CheckBox box = row(gateways(), i).findViewById(R.id.rowCheckBox);
            ticks.append(box.isChecked() ? "[x]" : "[ ]").append(((TextView) row(gateways(), i).findViewById(R.id.rowLabel)).getText()).append(" ");
        }
        return ticks.toString().trim();
    }

    @Test
    public void tapMovesTheDefaultTick() {
        startWithGateways("Berlin", "Austin");
        // Rows are in name order, Austin before Berlin, while the tick stays on Berlin, the
        // gateway added first.
        assertEquals("[ ]Austin [x]Berlin", ticks());

        // Tapping Austin's row moves the tick to it and clears Berlin's.
        tapRow(gateways(), 0);

        assertEquals("[x]Austin [ ]Berlin", ticks());
    }

    @Test
    public void addedGatewayShowsInTheList() {
        MainActivity main = startWithGateways();
        main.findViewById(R.id.floating_action_button).performClick();
        AddGatewayActivity add = open(AddGatewayActivity.class, started(AddGatewayActivity.class));
        ((EditText) add.findViewById(R.id.bridgeName)).setText("Paris");
        ((EditText) add.findViewById(R.id.bridgePhone)).setText("+33100");
        add.findViewById(R.id.btnSave).performClick();

        resumeMain();

        // The only gateway is ticked as the default without any tap.
        assertEquals("[x]Paris", ticks());
    }

    @Test
    public void gatewayWithoutNameIsNotSaved() {
        startWithGateways();
        // Only a phone number is typed, with no name.
        AddGatewayActivity add = open(AddGatewayActivity.class, new Intent());
        ((EditText) add.findViewById(R.id.bridgePhone)).setText("+33100");
        add.findViewById(R.id.btnSave).performClick();

        assertEquals(add.getString(R.string.gateway_name_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, DatabaseHelper.getInstance(add, add.getResources()).getBridgeEntries().size());
    }

    @Test
    public void editRenamesTheCodeMappings() {
        MainActivity main = startWithGateways("Berlin");
        // Maps code 111 to Berlin so the rename can be seen in the stored JSON.
        GenericHelper.setStringPreferenceValue(main, "conf_code_gateway_mapping", "[{\"confCode\":\"111\",\"location\":\"Berlin\"}]");
        longPressRow(gateways(), 0, R.id.menu_edit);
        EditGatewayActivity edit = open(EditGatewayActivity.class, started(EditGatewayActivity.class));
        ((EditText) edit.findViewById(R.id.bridgeName)).setText("Munich");
        edit.findViewById(R.id.btnSave).performClick();
        resumeMain();

        assertEquals("[x]Munich", ticks());
        assertEquals("[{\"confCode\":\"111\",\"location\":\"Munich\"}]", GenericHelper.getStringPreferenceValue(main, "conf_code_gateway_mapping", ""));
    }

    @Test
    public void deleteDropsTheGatewayAndItsMappings() {
        MainActivity main = startWithGateways("Berlin", "Austin");
        GenericHelper.setStringPreferenceValue(main, "conf_code_gateway_mapping",
                "[{\"confCode\":\"111\",\"location\":\"Berlin\"},{\"confCode\":\"222\",\"location\":\"Austin\"}]");

        // In name order, row 1 is Berlin; its mapping is removed and Austin, the only gateway
        // left, takes the tick.
        longPressRow(gateways(), 1, R.id.menu_delete);

        assertEquals("[x]Austin", ticks());
        assertEquals("[{\"confCode\":\"222\",\"location\":\"Austin\"}]", GenericHelper.getStringPreferenceValue(main, "conf_code_gateway_mapping", ""));
    }

    @Test
    public void callDialsTheGateway() {
        startWithGateways("Berlin");

        longPressRow(gateways(), 0, R.id.menu_call);

        // The call uses Berlin's number from startWithGateways, +1006, with no code added.
        assertEquals("tel:" + Uri.encode("+1006"), dialed());
    }

    @Test
    public void callPermissionAnswerDoesNotLoadTheAppAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = startWithGateways("Berlin");
        // With CALL_PHONE denied, the start is expected to have opened SelectCalendarsActivity.
        assertNotNull(started(SelectCalendarsActivity.class));
        longPressRow(gateways(), 0, R.id.menu_call);

        allowAsked(main);

        // Granting the call permission through allowAsked must not start the calendar selection
        // screen again.
        assertNull(started(SelectCalendarsActivity.class));
    }

    @Test
    public void lostGatewayTableIsMadeAgainAndFavoritesStay() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getResources());
        db.createTablesIfNotThere();
        db.addFavorite(new FavoriteBean("Team", "", "+15550001", "123456", "", "basic"));
        SQLiteDatabase sql = db.getWritableDatabase();
        // Only the gateway table is dropped; the start is expected to create it again empty, while
        // the favorite saved above still shows.
        sql.execSQL("DROP TABLE BRIDGES");
        sql.close();

        startWithGateways();

        assertEquals(0, gateways().getCount());
        assertEquals(1, Start.rows(main.get().findViewById(R.id.favoritesList)).size());
    }
}
