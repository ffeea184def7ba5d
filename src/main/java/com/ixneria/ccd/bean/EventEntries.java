/*
 * Queries calendar event instances from the CalendarContract provider over a time window and
 * builds an EventEntry for each instance that has a location or a description. Before querying, it
 * loads preference values into static fields: conference-code and phone-number prefix lists,
 * leader-pin prefixes and exact code and pin lengths. The constructors pick the window. The first
 * goes through refreshEventEntries and getEvents, which use today or a rolling window of hours.
 * The reminder constructor uses a short look-forward window, and the third takes explicit past and
 * future durations. Every query goes through getInstanceEvents, which can limit it to the calendar
 * IDs chosen in preferences.
 */
package com.ixneria.ccd.bean;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;
import android.widget.Toast;

import com.brileno.confcalldialerstd.R;
import com.ixneria.ccd.GenericHelper;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class EventEntries {

    private static final String CONTENT_URI_7TO13 = "content://com.android.calendar/instances/when";
    /**
     * getInstanceEvents reads the cursor by column position, so this order is fixed: 0 title, 1
     * begin, 2 end, 3 description, 4 location, 5 event id.
     */
    private static final String[] COLS_INSTANCES = new String[] {CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.EVENT_ID};
    /**
     * The prefixes are separated by ";" and lowercased before splitting, so "ConferenceID:"
     * becomes "conferenceid:". StringTokenizer splits only on ";", so entries such as " pin " keep
     * their surrounding spaces.
     */
    public static final String DEFAULT_CONF_CODE_PREFIXES = "conference code;bridge;call code;conf code;passcode; pin ;participant access code;participant access code:;attendee access code;attendee access code:;conference id:; id ;meeting number:;ConferenceID:;PIN:";
    public static final String DEFAULT_LEADER_PIN_PREFIXES = "leader pin;leader";
    public static final String DEFAULT_SEPARATOR = ";";
    public static final String DEFAULT_REGEXP_SEPARATOR = "<--SEP-->";
    private static final String TAG = "EventEntries";
    /**
     * These fields are static, so each constructor or refresh replaces the values seen by every
     * user of the class, not just by this instance.
     */
    public static String leaderPinPrefixes;
    public static ArrayList<String> confCodePrefixes; //what words before numbers count as conf code
    public static ArrayList<String> phoneNumPrefixes;
    public static ArrayList<Integer> exactConfCodeLengths = new ArrayList<Integer>();
    public static ArrayList<Integer> exactPinLengths = new ArrayList<Integer>();
    public ArrayList<EventEntry> eventEntries;
    /**
     * These are the fallback hours for event_display_mode 2 when the visibility preferences are
     * missing or not numeric.
     */
    public final long DEFAULT_LOWER_EVENT_TIME_HOURS = 2;
    public final long DEFAULT_UPPER_EVENT_TIME_HOURS = 4;
    public boolean needsRefreshing;
    private Context context;

    /**
     * refreshEventEntries reads leader_pin_prefixes again and also loads the prefixes, exact
     * lengths and custom regexps, so this constructor loads all settings before querying.
     */
    public EventEntries(Context context) {
        this.context = context;
        leaderPinPrefixes = GenericHelper.getStringPreferenceValue(context, "leader_pin_prefixes", DEFAULT_LEADER_PIN_PREFIXES);
        refreshEventEntries();
    }

    /**
     * With forReminder false, this behaves like the single-argument constructor. With true, it
     * skips custom regexps and the show_only_recognized filter, and keeps only events overlapping
     * the next few minutes.
     */
    public EventEntries(Context context, boolean forReminder) {
        if (forReminder != true) { //"not for reminder" functionality
            this.context = context;
            leaderPinPrefixes = GenericHelper.getStringPreferenceValue(context, "leader_pin_prefixes", DEFAULT_LEADER_PIN_PREFIXES);
            updateExactLengthArrays();
            refreshEventEntries();
        } else { //"for reminder" functionality, only events running now or starting within the look-forward window are kept
            this.context = context;
            leaderPinPrefixes = GenericHelper.getStringPreferenceValue(context, "leader_pin_prefixes", DEFAULT_LEADER_PIN_PREFIXES);
            updateExactLengthArrays();
            String confCodePrefixesStr = GenericHelper.getStringPreferenceValue(context, "conf_code_prefixes", DEFAULT_CONF_CODE_PREFIXES).toLowerCase();
            StringTokenizer st = new StringTokenizer(confCodePrefixesStr, DEFAULT_SEPARATOR);
            confCodePrefixes = new ArrayList<String>();
            while (st.hasMoreElements()) {
                confCodePrefixes.add(st.nextToken());
            }

            String phoneNumPrefixesStr = GenericHelper.getStringPreferenceValue(context, "phone_num_prefixes", "").toLowerCase();
            st = new StringTokenizer(phoneNumPrefixesStr, DEFAULT_SEPARATOR);
            phoneNumPrefixes = new ArrayList<String>();
            while (st.hasMoreElements()) {
                phoneNumPrefixes.add(st.nextToken());
            }

            // The query window is now plus or minus 8,640,000 ms, which is 144 minutes. Events are
            // then narrowed below to those overlapping now through dateTo.
            ArrayList<EventEntry> rescannedEventEntries = getInstanceEvents(System.currentTimeMillis() - 8640000L, System.currentTimeMillis() + 8640000L);
            //keep events that start before dateTo and end after dateFrom
            ArrayList<EventEntry> filteredEventsList = new ArrayList<EventEntry>();
            Date dateFrom = new Date();
            int minutesToLookForward = GenericHelper.getIntPreferenceValue(context, "minutesToLookForward", 3);
            // With the default of 3 minutes, dateTo is now plus 180,000 ms. An event is kept only
            // if it starts before dateTo and ends after now. An event from 10:00 to 11:00 is kept
            // at 10:30, and at 9:58, but not at 9:56.
            Date dateTo = new Date(dateFrom.getTime() + 60 * minutesToLookForward * 1000);
            for (EventEntry entry : rescannedEventEntries) {
                if (!entry.timeFrom.before(dateTo) || !entry.timeTo.after(dateFrom))
                    continue;
                filteredEventsList.add(entry);
            }
            eventEntries = filteredEventsList;
        }
    }

    /**
     * This constructor loads only the prefix lists. It calls neither updateExactLengthArrays nor
     * refreshCustomRegexps, so those keep whatever values earlier calls left in the static fields.
     */
    public EventEntries(Context context, long durationInPast, long durationInFuture) {
        this.context = context;
        leaderPinPrefixes = GenericHelper.getStringPreferenceValue(this.context, "leader_pin_prefixes", DEFAULT_LEADER_PIN_PREFIXES);
        String confCodePrefixesStr = GenericHelper.getStringPreferenceValue(this.context, "conf_code_prefixes", DEFAULT_CONF_CODE_PREFIXES).toLowerCase();
        StringTokenizer st = new StringTokenizer(confCodePrefixesStr, DEFAULT_SEPARATOR);
        confCodePrefixes = new ArrayList<String>();
        while (st.hasMoreElements()) {
            confCodePrefixes.add(st.nextToken());
        }

        String phoneNumPrefixesStr = GenericHelper.getStringPreferenceValue(this.context, "phone_num_prefixes", "").toLowerCase();
        st = new StringTokenizer(phoneNumPrefixesStr, DEFAULT_SEPARATOR);
        phoneNumPrefixes = new ArrayList<String>();
        while (st.hasMoreElements()) {
            phoneNumPrefixes.add(st.nextToken());
        }
        // durationInPast and durationInFuture are in milliseconds around now. No
        // show_only_recognized filter is applied.
        eventEntries = getInstanceEvents(System.currentTimeMillis() - durationInPast, System.currentTimeMillis() + durationInFuture);
    }

    /**
     * Flattens each entry into a map of strings. timeFrom is epoch milliseconds as text, for
     * example "1700000000000", and isDirectGatewayCall is "true" or "false". If eventEntries is
     * null, the result is an empty list.
     */
    public ArrayList<Map<String, String>> getEventEntriesForList() {
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        if (eventEntries != null) {
            int size = eventEntries.size();
            for (int i = 0; i < size; i++) {
                Map<String, String> entryMap = new HashMap<String, String>(4);
                entryMap.put("timeFrom", String.valueOf(eventEntries.get(i).timeFrom.getTime()));
                entryMap.put("subject", eventEntries.get(i).subject);
                entryMap.put("confCodeRetrieved", eventEntries.get(i).confCodeRetrieved);
                entryMap.put("phoneNumRetrieved", eventEntries.get(i).phoneNumRetrieved);
                entryMap.put("leaderPinRetrieved", eventEntries.get(i).leaderPinRetrieved);
                // isGenesys is stored as "YES" or as an empty string rather than as a boolean.
                if (eventEntries.get(i).isGenesysCall)
                    entryMap.put("isGenesys", "YES");
                else
                    entryMap.put("isGenesys", "");
                entryMap.put("isDirectGatewayCall", String.valueOf(eventEntries.get(i).isDirectGatewayCall));
                entryMap.put("id", eventEntries.get(i).id);
                list.add(entryMap);
            }
        } else
            Log.e(TAG, "eventEntries is null AFTER initialization, this shouldnt be the case");
        return list;
    }

    /**
     * Every preference-derived static value is rebuilt before getEvents runs the query. The time
     * taken is logged in milliseconds.
     */
    public void refreshEventEntries() {
        long start = System.currentTimeMillis();

        updateExactLengthArrays();
        leaderPinPrefixes = GenericHelper.getStringPreferenceValue(context, "leader_pin_prefixes", DEFAULT_LEADER_PIN_PREFIXES);
        String confCodePrefixesStr = GenericHelper.getStringPreferenceValue(context, "conf_code_prefixes", DEFAULT_CONF_CODE_PREFIXES).toLowerCase();

        StringTokenizer st = new StringTokenizer(confCodePrefixesStr, DEFAULT_SEPARATOR);
        confCodePrefixes = new ArrayList<String>();
        while (st.hasMoreElements()) {
            confCodePrefixes.add(st.nextToken());
        }

        String phoneNumPrefixesStr = GenericHelper.getStringPreferenceValue(context, "phone_num_prefixes", "").toLowerCase();
        st = new StringTokenizer(phoneNumPrefixesStr, DEFAULT_SEPARATOR);
        phoneNumPrefixes = new ArrayList<String>();
        while (st.hasMoreElements()) {
            phoneNumPrefixes.add(st.nextToken());
        }

        //here we read from userPrefs strings that may contain user-supplied regular expressions:
        EventEntry.refreshCustomRegexps(GenericHelper.getStringPreferenceValue(context, "customRegexps", ""), context);
        eventEntries = getEvents();

        // Drops entries where both the conference code and the phone number are empty strings. An
        // entry with a null value in either field is not equal to "", so it is kept.
        if (GenericHelper.getBooleanPreferenceValue(context, "show_only_recognized", false) == true) {
            ArrayList<EventEntry> eventEntriesFiltered = new ArrayList<EventEntry>();
            for (EventEntry ee : eventEntries) {
                if ("".equals(ee.confCodeRetrieved) && "".equals(ee.phoneNumRetrieved))
                    continue;
                eventEntriesFiltered.add(ee);
            }
            eventEntries = eventEntriesFiltered;
        }
        Log.d(TAG, "refreshEventEntries took " + (System.currentTimeMillis() - start) + " ms");
    }

    /**
     * Parses the semicolon-separated lists, for example "8;10" becomes [8, 10]. A token that is
     * not a number, such as "x", shows a toast and is skipped, while the other tokens are still
     * added. An empty preference leaves an empty list.
     */
    private void updateExactLengthArrays() {
        //reads the semicolon-separated list of exact conf code lengths
        String exactConfCodeLengthListPref = GenericHelper.getStringPreferenceValue(context, "exactConfCodeLengthList", "");
        exactConfCodeLengths = new ArrayList<Integer>();

        if (!"".equals(exactConfCodeLengthListPref)) {
            StringTokenizer st = new StringTokenizer(exactConfCodeLengthListPref, DEFAULT_SEPARATOR);
            while (st.hasMoreElements()) {
                try {
                    exactConfCodeLengths.add(Integer.parseInt(st.nextToken()));
                } catch (Exception e) {
                    Toast.makeText(context,
                                   context.getString(R.string.problem_parsing_exact_conf_code_data),
                                   Toast.LENGTH_LONG).show();
                }
            }
        }

        //reads the semicolon-separated list of exact pin lengths
        String exactPinLengthListPref = GenericHelper.getStringPreferenceValue(context, "exactPinLengthList", "");
        exactPinLengths = new ArrayList<Integer>();

        if (!"".equals(exactPinLengthListPref)) {
            StringTokenizer st = new StringTokenizer(exactPinLengthListPref, DEFAULT_SEPARATOR);
            while (st.hasMoreElements()) {
                try {
                    exactPinLengths.add(Integer.parseInt(st.nextToken()));
                } catch (Exception e) {
                    // If showing the toast itself throws, both exception messages are printed to
                    // standard output instead.
                    try {
                        Toast.makeText(context,
                                       context.getString(R.string.problem_parsing_exact_pin_data),
                                       Toast.LENGTH_LONG).show();
                    } catch (Exception e2) {
                        System.out.println("Exception:" + e2.getMessage());
                        System.out.println("There was a problem parsing list of exact pin lengths:" + e.getMessage());
                    }
                }
            }
        }
    }

    //returns a list of calendar events that match given criteria
    private ArrayList<EventEntry> getEvents() {
        // Mode 2 uses a rolling window around now, measured in hours taken from the visibility
        // preferences. Any other mode uses the current calendar day.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        long minStart = 0;
        long maxEnd = 0;
        int event_display_mode = GenericHelper.getIntPreferenceValue(context, "event_display_mode", 1);
        if (event_display_mode == 2) { //then calculate minStart and maxEnd in different way than for mode=1

            long grace_period_hours_before_event = DEFAULT_LOWER_EVENT_TIME_HOURS; // how many hours back from now events are looked at
            long grace_period_hours_after_event = DEFAULT_UPPER_EVENT_TIME_HOURS; // how many hours forward from now events are looked at
            // These preferences are stored as strings, so they are read directly from
            // SharedPreferences and parsed here.
            String grace_period_hours_before_event_str = settings.getString("events_visibility_hours_past", String.valueOf(grace_period_hours_before_event));
            String grace_period_hours_after_event_str = settings.getString("events_visibility_hours_future", String.valueOf(grace_period_hours_after_event));
            try {
                // A value that is not a number leaves the default of 2 hours in the past or 4
                // hours in the future in place.
                grace_period_hours_before_event = Integer.parseInt(grace_period_hours_before_event_str);
            } catch (Exception e) {
            }
            try {
                grace_period_hours_after_event = Integer.parseInt(grace_period_hours_after_event_str);
            } catch (Exception e) {
            }

            // The hours value is a long, so the product is computed as a long. For example, 2
            // hours gives 7,200,000 ms.
            long grace_period_before_event = 1000 * 60 * 60 * grace_period_hours_before_event;
            long grace_period_after_event = 1000 * 60 * 60 * grace_period_hours_after_event;

            minStart = System.currentTimeMillis() - grace_period_before_event;
            maxEnd = System.currentTimeMillis() + grace_period_after_event;
        } else { // otherwise we take all events occurring today

            // Gives a window from 00:00:00 to 23:59:59 of today in the device's time zone.
            // Milliseconds are not reset.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            minStart = calendar.getTimeInMillis();
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            maxEnd = calendar.getTimeInMillis();
        }

        return getInstanceEvents(minStart, maxEnd);
    }

    private ArrayList<EventEntry> getInstanceEvents(long minStart, long maxEnd) {
        // The Instances URI takes begin and end as path segments. The provider expands recurring
        // events into separate instances within that range.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, minStart);
        ContentUris.appendId(builder, maxEnd);

        String selection = null;
        String[] selectionArgs = null;

        //now check if user decided to limit calendars list

        String preferredCalendarsStr = GenericHelper.getStringPreferenceValue(context, "selected_calendars", "#ALL#");
        // With an empty value or "#ALL#", selection stays null and every calendar is queried.
        if ("".equals(preferredCalendarsStr) || "#ALL#".equals(preferredCalendarsStr)) {
            //here we do nothing as to eventually get ALL calendars
        } else {
            //calendar_id=? OR calendar_id=?
            ArrayList<String> preferredCalendarsList = GenericHelper.toCalendarsList(preferredCalendarsStr);
            if (preferredCalendarsList != null && preferredCalendarsList.size() > 0) {
                // For two calendar IDs, this builds "((calendar_id=?) OR (calendar_id=?))", with
                // the IDs passed as selectionArgs in the same order.
                selection = "(";
                selectionArgs = new String[preferredCalendarsList.size()];

                int i = 0;
                for (String calIdToQuery : preferredCalendarsList) {
                    selection += "(" + CalendarContract.Instances.CALENDAR_ID + "=?)";
                    selectionArgs[i++] = calIdToQuery;
                    if (i < preferredCalendarsList.size())
                        selection += " OR ";
                }

                selection += ")";
                Log.d(TAG, "selection: " + selection);
            }
        }
        Cursor cursor = null;
        try {
            // Rows are sorted by begin time, ascending, so the returned entries come out in start
            // order.
            cursor = context.getContentResolver().query(builder.build(),
                                                        COLS_INSTANCES,
                                                        selection,
                                                        selectionArgs,
                                                        CalendarContract.Instances.BEGIN + " ASC");
        } catch (Exception e) {
            // A failed query leaves cursor null, and the method returns an empty list.
            Log.d(TAG, String.valueOf(e.getMessage()));
            try {
                Toast.makeText(context, "Error when trying to get Calendar:" + e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Log.e(TAG, "Error:" + ex.getMessage());
            }
        }

        if (cursor != null) {
            // For an empty cursor, isAfterLast is true straight away, so an empty list is
            // returned.
            cursor.moveToFirst();
            ArrayList<EventEntry> eventEntries = new ArrayList<EventEntry>();
            while (cursor.isAfterLast() == false) {
                long eventBegin = cursor.getLong(1);
                long eventEnd = cursor.getLong(2);
                String location = cursor.getString(4);
                String description = cursor.getString(3);
                String eventTitle = cursor.getString(0);
                // An instance is kept if its begin or its end falls inside [minStart, maxEnd]. One
                // that starts before the window and ends after it matches neither test and is
                // skipped.
                if (!((eventBegin >= minStart && eventBegin <= maxEnd)
                        || (eventEnd >= minStart && eventEnd <= maxEnd))) {
                    cursor.moveToNext();
                    continue;
                }
                // Instances with no usable location and no usable description are skipped, because
                // there is nothing to scan for dial-in details.
                if ("".equals(cleanString(location)) && "".equals(cleanString(description))) {
                    cursor.moveToNext();
                    continue;
                }

                // If building an EventEntry throws, the exception is logged to Crashlytics and
                // only that instance is left out.
                try {
                    boolean stopBuiltInIfCustomMatch = GenericHelper.getBooleanPreferenceValue(context, "pref_stop_builtin_rules_if_custom_detect_something", false);
                    eventEntries.add(new EventEntry(cursor.getString(5), eventTitle, new Date(eventBegin),
                                                    new Date(eventEnd), description, location,
                                                    stopBuiltInIfCustomMatch));
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                cursor.moveToNext();
            }

            cursor.close();
            return eventEntries;
        }

        // Callers receive an empty list when the query gave no cursor.
        return new ArrayList<EventEntry>();
    }

    /**
     * Null becomes "". Trimming and removing newlines means text made only of spaces and line
     * breaks counts as empty.
     */
    private String cleanString(String str) {
        if (str == null)
            return "";
        return str.trim().replaceAll("\n", "");
    }

    /**
     * Inserts a space after every three characters. For example, "12345678" becomes "123 456 78".
     * Strings of up to three characters are returned unchanged, and null or empty input gives "".
     */
    public static String putInBlocks(String str) {
        if (str == null || str.length() == 0)
            return "";
        if (str.length() > 3) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < str.length(); i++) {
                if (i > 0 && (i % 3) == 0)
                    sb.append(" ");
                sb.append(str.charAt(i));
            }
            return sb.toString();
        } else
            return str;
    }

}
