/*
 * Reads the device's calendars from the Android calendar content provider and turns each row into
 * a CalendarInfoBean holding id, display name, account name and owner account. getCalendars
 * queries the CalendarContract calendars table on API 14 and above. It falls back to
 * getCalendarsOlderAPI on older devices, or when that query yields no rows. getSupportedCalendars
 * builds on getCalendars and keeps only calendars whose owner account carries an "@domain" listed
 * in the first column of GatewayDefaultSetups.DATA.
 */
package com.ixneria.ccd;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import com.ixneria.ccd.bean.CalendarInfoBean;

import java.util.ArrayList;
import java.util.List;

public class CalendarInfoHelper {

    // Debugging
    private static final String TAG = "CalendarInfoHelper";

    // Projection array.
    public static final String[] EVENT_PROJECTION = new String[] {
        CalendarContract.Calendars._ID,                           // 0
        CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
        CalendarContract.Calendars.OWNER_ACCOUNT                  // 3
    };

    // The indices for the projection array above.
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;
    
	/**
	 * Any exception from the query or the cursor is logged and swallowed, so the caller gets the
	 * rows read so far, possibly an empty list, never null. A null cursor also gives an empty
	 * list, without trying the fallback.
	 */
	public static List<CalendarInfoBean> getCalendars(Context context) {
		List<CalendarInfoBean> validCalendars = new ArrayList<CalendarInfoBean>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			ContentResolver cr = context.getContentResolver();
			Uri uri = CalendarContract.Calendars.CONTENT_URI;   
			String selection = null;
			String[] selectionArgs = null; 
			try{
				Cursor cursor = cr.query(uri, EVENT_PROJECTION, 
						 selection, selectionArgs, null);

				if(cursor != null){
					while (cursor.moveToNext()) {
						
						// Get the field values
						long calID = cursor.getLong(PROJECTION_ID_INDEX);
						String displayName = cursor.getString(PROJECTION_DISPLAY_NAME_INDEX);
						String accountName = cursor.getString(PROJECTION_ACCOUNT_NAME_INDEX);
						String ownerAccount = cursor.getString(PROJECTION_OWNER_ACCOUNT_INDEX);
						
						CalendarInfoBean calendar = new CalendarInfoBean(String.valueOf(calID), displayName, accountName, ownerAccount);
						
						Log.d(TAG,calendar.toString());
						
						validCalendars.add(calendar);
					}
					// An empty result from the modern provider is retried through the raw provider
					// URIs before giving up.
					if(validCalendars.size() == 0){
						validCalendars.addAll(getCalendarsOlderAPI(context));
					}
					cursor.close();
				}
			}catch(Exception e){
				Log.d(TAG, String.valueOf(e.getMessage()));
			}
		}else{
			validCalendars.addAll(getCalendarsOlderAPI(context));
		}
		return validCalendars;
	}
	
	/**
	 * The authority is picked by API level: above 7 it uses com.android.calendar, otherwise
	 * calendar. Columns are read by position in the order of the inline projection, and "selected"
	 * is true for any stored value except "0" but is only logged.
	 */
	public static List<CalendarInfoBean> getCalendarsOlderAPI(Context context){
		List<CalendarInfoBean> calendars = new ArrayList<CalendarInfoBean>();
		try{
			ContentResolver contentResolver = context.getContentResolver();
			final Cursor cursor = contentResolver.query(Uri.parse((Build.VERSION.SDK_INT > 7 ? "content://com.android.calendar/calendars" : "content://calendar/calendars")), 
					(new String[] { "_id", "displayName", "selected", "name" }), null, null, null);
			while (cursor.moveToNext()){ 
				final String _id = cursor.getString(0);
				final String displayName = cursor.getString(1);
				final Boolean selected = !cursor.getString(2).equals("0");
				final String accountName = cursor.getString(3);
				Log.d(TAG, "Calendar Id: "+_id+" Display Name: "+displayName+" Selected: "+selected +"Name:" + accountName);
				// Arguments go in the order id, displayName, accountName, as in getCalendars, and
				// the fourth is null. No owner account comes from this path.
				calendars.add(new CalendarInfoBean(_id, displayName, accountName, null));
			}
			cursor.close();
		}catch (Exception e){
			// Calendars could not be read; return what was collected
		}
		return calendars;
	}

	/**
	 * Gets all the supported calendars, e.g. the ones whose account owner matches one of
	 * the supported domains
	 * @param context
	 */
	public static List<CalendarInfoBean> getSupportedCalendars(Context context) {
        List<CalendarInfoBean> validCalendars = new ArrayList<CalendarInfoBean>();
        List<CalendarInfoBean> allCalendars = CalendarInfoHelper.getCalendars(context);
        if(allCalendars != null && allCalendars.size() > 0){
        	for (CalendarInfoBean calendarInfoBean : allCalendars) {
				for (int i = 0; i < GatewayDefaultSetups.DATA.length; i++) {
					String domain = GatewayDefaultSetups.DATA[i][0];
					if(calendarInfoBean.accountOwner != null 
							&& calendarInfoBean.accountOwner
									.indexOf("@"+domain) > -1){
						validCalendars.add(calendarInfoBean);
						Log.d(TAG, "Match: "+calendarInfoBean);
					}
				}
			}
        }
		return validCalendars;
	}
}
