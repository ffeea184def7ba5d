package com.ixneria.ccd;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows toasts on the activity last put on screen, from any thread. With no activity remembered,
 * the message is only logged.
 */
public class ToastHelper {
    private static final String TAG = "ToastHelper";

    private static Activity currentActivity;

    public static void updateCurrentView(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Posted to the UI thread, since EventEntry parses events inside MainActivity's refresh task.
     */
    public static void show(final String message) {
        Log.d(TAG, message);
        final Activity activity = currentActivity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
