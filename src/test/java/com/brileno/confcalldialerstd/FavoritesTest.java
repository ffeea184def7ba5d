/*
 * Checks the favorites tab: adding, renaming and dialing a favorite, and turning a calendar event
 * into one. Each save returns through resumeMain before rows are read, and each row is compared as
 * its name, phone and code text joined together.
 */
package com.brileno.confcalldialerstd;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.ixneria.ccd.activity.EditFavorite;

import org.junit.Test;

public class FavoritesTest extends AppTest {

    private ListView favorites() {
        return main.get().findViewById(R.id.favoritesList);
    }

    /**
     * Fills in the name, saves, and resumes the main screen so the favorites list is read again
     * with the saved entry.
     */
    private void save(EditFavorite edit, String name) {
        ((EditText) edit.findViewById(R.id.favoriteName)).setText(name);
        edit.findViewById(R.id.btnSave).performClick();
        resumeMain();
    }

    @Test
    public void addEditAndDialAFavorite() {
        startMain();
        ((TabHost) main.get().findViewById(R.id.tabHost)).setCurrentTab(2);
        main.get().findViewById(R.id.floating_action_button).performClick();
        EditFavorite add = open(EditFavorite.class, started(EditFavorite.class));
        ((EditText) add.findViewById(R.id.basicPhoneNumber)).setText("+15550001");
        ((EditText) add.findViewById(R.id.basicConferenceCode)).setText("123456");
        save(add, "Team");
        // Editing must replace the name of the same row rather than add a second one, since the
        // list below holds one row.
        longPressRow(favorites(), 0, R.id.action_edit);
        save(open(EditFavorite.class, started(EditFavorite.class)), "Team call");

        tapRow(favorites(), 0);

        assertEquals("[Team call | Phone number: +15550001 | Conference code: 123456]", Start.rows(favorites()).toString());
        // A favorite dials its own number directly, with no gateway: +15550001,,123456,#.
        assertEquals("tel:" + Uri.encode("+15550001,,123456,#"), dialed());
    }

    @Test
    public void eventAddedToFavoritesKeepsItsSubject() {
        event("Weekly sync", 9, "Conference code: 123456", "");
        startMain();

        longPressRow(main.get().findViewById(R.id.eventList), 0, R.id.add_to_favorites);
        open(EditFavorite.class, started(EditFavorite.class)).findViewById(R.id.btnSave).performClick();
        resumeMain();

        // No number was given, so the row shows "not set", while the subject and code come from
        // the event.
        assertEquals("[Weekly sync | Phone number: not set | Conference code: 123456]", Start.rows(favorites()).toString());
    }
}
