/*
 * Each start scans the calendar events within the reminder window and posts one notification for
 * every upcoming event not yet notified. The notification text and tap action depend on what was
 * recognised in the event: a direct gateway, a conference code with an optional PIN, or a bare
 * phone number. The two static maps outlive a single start while the process lives.
 * notificationIdMap marks events already notified and keeps notification ids distinct, and
 * notificationEvictionTimestamp drops each entry four hours after it was posted. Every path
 * returns START_NOT_STICKY, so the system does not restart the service by itself.
 */
package com.brileno.confcalldialerstd;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixneria.ccd.GenericHelper;
import com.ixneria.ccd.bean.EventEntries;
import com.ixneria.ccd.bean.EventEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class NotificationCheckService extends Service {
	private static final String TAG = "NotificationCheckServ";
	/**
	 * 60000 ms is one minute.
	 */
	public static final long NOTIFICATION_SERVICE_INTERVAL = 60000;
	
	/**
	 * 60 * 60 * 4 * 1000 = 14,400,000 ms, which is four hours.
	 */
	private static final long NOTIFICATION_TIME_CACHE_CLEANUP_AFTER = 60 * 60 * 4 * 1000;
	
	public static final int NOTIFICATION_SERVICE_REQUEST_CODE = 1;
	
	/**
	 * Keyed by event id. Being static, both maps survive the service instance being recreated, but
	 * not the process being killed.
	 */
	private static HashMap<String, Integer> notificationIdMap = new HashMap<>();
	private static HashMap<String, Long> notificationEvictionTimestamp = new HashMap<>();
	private Random random = new Random();
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With notifications turned off in preferences the scan is skipped entirely.
		if (!GenericHelper.getBooleanPreferenceValue(this, "pref_notifications_enabled", true)) return START_NOT_STICKY;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From API 23 the permission is checked at run time. The call action may dial directly
			// with ACTION_CALL, so without CALL_PHONE nothing is posted.
			if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				return START_NOT_STICKY;
			}
		}

		// by default the notifications are only triggered for events in the next 5 minutes
		EventEntries eventEntries = new EventEntries(this, 0, 60 * 1000 * GenericHelper.getIntPreferenceValue(this, "pref_reminder_mins", 5));
		
		boolean showOnlyRecognized = GenericHelper.getBooleanPreferenceValue(this, "show_only_recognized", false);
		
		if (eventEntries.eventEntries == null) return START_NOT_STICKY;
		
		for (EventEntry ee : eventEntries.eventEntries) {
			// Skipping events that are already in the map gives one notification per event until
			// its entry is evicted.
			if (notificationIdMap.containsKey(ee.id)) continue;
			
			// Events that have already started are never notified.
			if (ee.timeFrom.getTime() < System.currentTimeMillis()) continue;
			
			// With "show_only_recognized" on, an event needs a conference code or the gateway
			// flag. An event with only a phone number is skipped too.
			if (showOnlyRecognized && "".equals(ee.confCodeRetrieved) && !ee.isDirectGatewayCall) continue;
			
			String titleDetails = "";
			String title = ee.subject;

			// Details are chosen in this order: direct gateway (number#code), then conference code
			// plus an optional PIN line, then a bare phone number. When none applies they stay
			// empty.
			if (ee.isDirectGatewayCall) {
				titleDetails = getResources().getString(R.string.activity_main_item_direct_gateway_call) + ee.phoneNumRetrieved + "#" + ee.confCodeRetrieved;
			} else if (!"".equals(ee.confCodeRetrieved)) {
				titleDetails = getResources().getString(R.string.activity_main_item_conf_code) + ee.confCodeRetrieved;
				if (ee.leaderPinRetrieved != null && "" != ee.leaderPinRetrieved) {
					titleDetails += "\n" + getResources().getString(R.string.activity_main_toast_msg_part2) + ee.leaderPinRetrieved;
				}
			} else if (!"".equals(ee.phoneNumRetrieved)) {
				titleDetails = getResources().getString(R.string.activity_main_item_direct_call) + ee.phoneNumRetrieved;
			}
			
			String description = "";
			// The start time is always shown in lower case; ", " and the details are appended only
			// when details exist.
			if ("".equals(titleDetails)) {
				description = EventListItemAdapter.sdf.format(ee.timeFrom).toLowerCase();
			} else {
				description  = EventListItemAdapter.sdf.format(ee.timeFrom).toLowerCase() + ", " + titleDetails;
			}
			
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
			notificationBuilder.setContentTitle(title).setContentText(description);
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setSmallIcon(R.drawable.ic_action_event).setUsesChronometer(false);
			
			//Creating notification actions
			PendingIntent dialIntent = null;
			
			// With neither a number nor a code, tapping opens the event in the calendar and no
			// call action is added. The request code ee.id.hashCode() keeps the pending intents of
			// different events apart, and FLAG_UPDATE_CURRENT refreshes their extras.
			if ("".equals(ee.phoneNumRetrieved) && "".equals(ee.confCodeRetrieved)) {
				Uri selectedEventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.valueOf(ee.id));
		    	Intent openIntent = new Intent(Intent.ACTION_VIEW).setData(selectedEventUri);
		    	openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    	dialIntent = PendingIntent.getActivity(this, ee.id.hashCode(), openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				// A number without a code is dialled directly. A number with a code, or a code
				// alone, goes through CallActivity with the code, PIN and gateway flag.
				if (ee.phoneNumRetrieved != null && !"".equals(ee.phoneNumRetrieved)) {
					if (GenericHelper.isNullOrEmpty(ee.confCodeRetrieved)) {
						Intent callPhoneNumIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ee.phoneNumRetrieved));
						dialIntent = PendingIntent.getActivity(this, ee.id.hashCode(), callPhoneNumIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					} else {
						Intent callConfCodeIntent = new Intent(this, CallActivity.class);
				        callConfCodeIntent.putExtra("directPhoneNumber", ee.phoneNumRetrieved);		        
				        callConfCodeIntent.putExtra("confCode", ee.confCodeRetrieved);
				        callConfCodeIntent.putExtra("confLeaderPin", ee.leaderPinRetrieved);
				        callConfCodeIntent.putExtra("isDirectGatewayCall", ee.isDirectGatewayCall);
				        dialIntent = PendingIntent.getActivity(this, ee.id.hashCode(), callConfCodeIntent, PendingIntent.FLAG_UPDATE_CURRENT);			        	
					}					
				} else {
					Intent callConfCodeIntent = new Intent(this, CallActivity.class);		        
			        callConfCodeIntent.putExtra("confCode", ee.confCodeRetrieved);
			        callConfCodeIntent.putExtra("confLeaderPin", ee.leaderPinRetrieved);
			        callConfCodeIntent.putExtra("isDirectGatewayCall", ee.isDirectGatewayCall);
			        dialIntent = PendingIntent.getActivity(this, ee.id.hashCode(), callConfCodeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				}
				
				// The call button is added only on the branches that dial.
				notificationBuilder.addAction(R.drawable.ic_action_call, getString(R.string.action_call), dialIntent);
			}
			// Tapping the notification body does the same as its action.
			notificationBuilder.setContentIntent(dialIntent);
			
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notificationBuilder.setSound(alarmSound);
			
			// Random ids are redrawn until none of the tracked events uses them, so a new
			// notification never replaces another event's notification.
			int notificationId = random.nextInt();
			while (notificationIdMap.containsValue(notificationId)){
				notificationId = random.nextInt();
			}
						
			notificationIdMap.put(ee.id, notificationId);
			
			// Eviction time is the posting time plus four hours.
			notificationEvictionTimestamp.put(ee.id, System.currentTimeMillis() + NOTIFICATION_TIME_CACHE_CLEANUP_AFTER);
			
			NotificationManager mNotifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyManager.notify(notificationId, notificationBuilder.build());

			Log.d(TAG, "Setting up notificatin for eventId: " + ee.id + ":" + notificationId);
		}
		
		// remove all notifications from the cache that are older then
		// NOTIFICATION_TIME_CACHE_CLEANUP_AFTER
		ArrayList<String> notificationsToRemoveFromCache = null;
		// Expired ids are collected first and removed afterwards, because removing from a HashMap
		// while iterating its keySet would throw ConcurrentModificationException.
		for (String eventId : notificationEvictionTimestamp.keySet()) {
			long now = System.currentTimeMillis();
			long notificationEvictionTime = notificationEvictionTimestamp.get(eventId);
			if (notificationEvictionTime <= now) {
				if (notificationsToRemoveFromCache == null) notificationsToRemoveFromCache = new ArrayList<>();
				notificationsToRemoveFromCache.add(eventId);
			}
		}
		
		if (notificationsToRemoveFromCache != null) {
			for (String eventId : notificationsToRemoveFromCache) {
				notificationEvictionTimestamp.remove(eventId);
				// Once evicted, an event becomes eligible again if a later scan still finds it in
				// the window before it starts.
				notificationIdMap.remove(eventId);
			}
		}
		
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}
}
