/*
 * Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric,
 * the host here, does not have. It keeps calendars and events in an in-memory SQLite database,
 * fed through insert on calendars and events, and answers the calendars query and the
 * instances/when/{begin}/{end} query, one instance per event (no recurrence). As the real one,
 * it refuses a query without READ_CALENDAR. The launcher and the tests register it with
 * Robolectric.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, calendar_displayName TEXT, ownerAccount TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER, description TEXT, eventLocation TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        getContext().enforceCallingOrSelfPermission(android.Manifest.permission.READ_CALENDAR, null);
        List<String> path = uri.getPathSegments();
        if (!"instances".equals(path.get(0))) {
            return db.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
        }
        // instances/when/{begin}/{end}: the events that overlap the window
        List<String> args = new ArrayList<>(Arrays.asList(path.get(3), path.get(2)));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        String where = "begin <= CAST(? AS INTEGER) AND end >= CAST(? AS INTEGER)" + (selection == null ? "" : " AND " + selection);
        return db.query("(SELECT title, dtstart AS begin, dtend AS end, description, eventLocation, _id AS event_id, calendar_id FROM events)",
                projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
