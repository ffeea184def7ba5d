package com.brileno.confcalldialerstd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.CalendarProvider;

/**
 * Starts the app as a user would, with Robolectric as the host: the calendar stand-in is filled
 * from an events file (-Devents=FILE, default stubs/events-sample.txt), READ_CALENDAR and
 * CALL_PHONE are granted, MainActivity starts from the launcher, and what its screen shows and
 * the screens it opened are printed. The tests use its calendar and screen helpers too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        registerCalendar();
        // Each line is either calendar, id, name, owner or event, calendarId, HH:MM, minutes,
        // title, location, description, separated by tabs; a line with any other first field is
        // skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("events", "stubs/events-sample.txt")), StandardCharsets.UTF_8)) {
            // The -1 limit keeps trailing empty fields, so an event with an empty description
            // still yields seven fields.
            String[] f = line.split("\t", -1);
            if ("calendar".equals(f[0])) {
                addCalendar(Long.parseLong(f[1]), f[2], f[3]);
            } else if ("event".equals(f[0])) {
                String[] time = f[2].split(":");
                long begin = today(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
                // The end is the start plus the duration in minutes, so 09:30 with 45 gives begin
                // + 2,700,000 ms; a literal backslash-n in the location or description becomes a
                // real line break.
                addEvent(Long.parseLong(f[1]), begin, begin + Long.parseLong(f[3]) * 60000, f[4], f[5].replace("\\n", "\n"), f[6].replace("\\n", "\n"));
            }
        }
        grantPermissions();
        // setup drives the activity through create, start and resume, so its first screen is laid
        // out before it is printed.
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println(screen(main));
        List<String> started = new ArrayList<>();
        // Drains Robolectric's record of started activities; each intent goes to the front of the
        // list, so the printed order is the reverse of the order they are handed out.
        for (Intent intent; (intent = startedActivity()) != null; ) {
            started.add(0, "started: " + intent);
        }
        System.out.println(String.join("\n", started));
    }

    public static ContentResolver registerCalendar() {
        Robolectric.buildContentProvider(CalendarProvider.class).create("com.android.calendar");
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.CALL_PHONE);
    }

    public static void addCalendar(long id, String name, String owner) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("account_name", name);
        values.put("calendar_displayName", name);
        values.put("ownerAccount", owner);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), values);
    }

    /**
     * Returns the new event's id.
     */
    public static String addEvent(long calendarId, long begin, long end, String title, String location, String description) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("dtstart", begin);
        values.put("dtend", end);
        values.put("eventLocation", location);
        values.put("description", description);
        // The URI the provider returns ends in the new row id, which is returned as text.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), values).getLastPathSegment();
    }

    public static long today(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Only hour, minute and second are set, so the date stays today in the default time zone;
        // today(14, 5) is 14:05:00 today.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The next screen or app the code asked to start, or null.
     */
    public static Intent startedActivity() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The visible text of each row of a list, its parts joined by " | ".
     */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A missing adapter yields an empty list; getView gets no view to reuse, so each row is
        // built fresh.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            collectText(adapter.getView(i, null, list), row);
            rows.add(row.toString());
        }
        return rows;
    }

    private static void collectText(View view, StringBuilder text) {
        // A view that is not VISIBLE is skipped along with all its children, so hidden fields
        // never reach the dump.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Empty texts add nothing, and the separator goes only between parts: a row with
            // TextViews Standup, empty and 09:30 gives Standup | 09:30.
            text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    public static String screen(Activity main) {
        StringBuilder screen = new StringBuilder("title: " + main.getTitle() + "\n");
        TabHost tabHost = main.findViewById(R.id.tabHost);
        int[] lists = {R.id.eventList, R.id.bridgesList, R.id.favoritesList};
        for (int i = 0; i < lists.length; i++) {
            // Tab tags run from Tab 1 to Tab 3 in the order of lists, so eventList is printed
            // under the label of Tab 1, and so on.
            screen.append("tab: ").append(shadowOf(shadowOf(tabHost).getSpecByTag("Tab " + (i + 1))).getIndicatorLabel()).append("\n");
            for (String row : rows(main.findViewById(lists[i]))) {
                screen.append("    ").append(row).append("\n");
            }
        }
        return screen.toString();
    }
}
