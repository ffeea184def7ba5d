/*
 * Tests the preference screens: settings opened from the menu, the managed prefix lists stored as
 * ;-joined strings under leader_pin_prefixes and conf_code_prefixes, and the calendar choice saved
 * in selected_calendars. Managed-list rows are deleted by calling the first item of the row's
 * popup menu directly. A calendar choice is stored as each id followed by ;, or as #ALL# when
 * cancelled with no earlier choice.
 */
package com.brileno.confcalldialerstd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.ixneria.ccd.GenericHelper;
import com.ixneria.ccd.bean.EventEntries;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    @Test
    public void settingsOpenFromTheMenu() {
        shadowOf(startMain()).clickMenuItem(R.id.menu_settings);

        PreferencesActivity settings = open(PreferencesActivity.class, started(PreferencesActivity.class));

        assertNotNull(settings.findPreference("conf_call_code_display_time_new"));
    }

    @Test
    public void managedListAddsAndDeletesAnEntry() {
        startMain();
        ManagedPreferenceListActivity list = open(ManagedPreferenceListActivity.class, new Intent().putExtra("dataType", "leaderPin"));
        ((EditText) list.findViewById(R.id.newPreference)).setText("host pin");
        list.findViewById(R.id.buttonAdd).performClick();

        // Long-presses row 1 and runs the popup's first item, which the results show to be delete.
        PopupMenu popup = longPressRow(list.findViewById(R.id.preferenceItemsList), 1);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));

        assertEquals("leader pin;;host pin", GenericHelper.getStringPreferenceValue(list, "leader_pin_prefixes", ""));
        assertEquals("[leader pin, host pin]", Start.rows(list.findViewById(R.id.preferenceItemsList)).toString());
    }

    @Test
    public void managedListOpenedBeforeAnyStartKeepsItsShownDefaults() {
        ManagedPreferenceListActivity list = open(ManagedPreferenceListActivity.class, new Intent().putExtra("dataType", "confCode"));
        ListView items = list.findViewById(R.id.preferenceItemsList);
        PopupMenu popup = longPressRow(items, 0);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));

        ((EditText) list.findViewById(R.id.newPreference)).setText("dial code");
        list.findViewById(R.id.buttonAdd).performClick();

        // Deleting row 0 removes the leading "conference code" from DEFAULT_CONF_CODE_PREFIXES;
        // the stored value is the rest of the defaults, starting at the separator that followed
        // it, plus ;dial code.
        assertEquals(EventEntries.DEFAULT_CONF_CODE_PREFIXES.substring("conference code".length()) + ";dial code",
                GenericHelper.getStringPreferenceValue(list, "conf_code_prefixes", ""));
        // After one delete and one add, the list is expected to show 15 rows.
        assertEquals(15, Start.rows(items).size());
    }

    @Test
    public void cancelKeepsAnEarlierCalendarChoiceOrElseTakesAll() {
        open(SelectCalendarsActivity.class, new Intent()).findViewById(R.id.btnCancel).performClick();
        // With no earlier choice, cancelling selects all calendars.
        assertEquals("#ALL#", GenericHelper.getStringPreferenceValue(RuntimeEnvironment.getApplication(), "selected_calendars", ""));

        setting("selected_calendars", "1;");
        open(SelectCalendarsActivity.class, new Intent()).findViewById(R.id.btnCancel).performClick();

        // With an earlier choice, cancelling leaves it as it was.
        assertEquals("1;", GenericHelper.getStringPreferenceValue(RuntimeEnvironment.getApplication(), "selected_calendars", ""));
    }

    @Test
    public void selectedCalendarIsSaved() {
        Start.addCalendar(2, "Home", "me@home.example");
        SelectCalendarsActivity select = open(SelectCalendarsActivity.class, new Intent());

        // Row 1 is the Home calendar added above with id 2, so the saved value is "2;".
        tapRow(select.findViewById(R.id.calendarList), 1);
        select.findViewById(R.id.btnUseSelected).performClick();

        assertEquals("2;", GenericHelper.getStringPreferenceValue(select, "selected_calendars", ""));
    }

    @Test
    public void emptyCalendarChoiceIsNotSaved() {
        SelectCalendarsActivity select = open(SelectCalendarsActivity.class, new Intent());

        select.findViewById(R.id.btnUseSelected).performClick();

        assertEquals(select.getString(R.string.error_select_at_least_one_calendar), ShadowToast.getTextOfLatestToast());
        // Nothing is stored when no calendar is ticked.
        assertEquals("", GenericHelper.getStringPreferenceValue(select, "selected_calendars", ""));
    }
}
