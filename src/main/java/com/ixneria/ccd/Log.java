package com.ixneria.ccd;

import com.crashlytics.android.Crashlytics;

/**
 * Simple logger helper class.  Error traces are also passed on to the analytics package.
 */
public class Log {
    /**
     * Errors also go to the Crashlytics log; debug messages only reach logcat.
     */
    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);

        Crashlytics.log(android.util.Log.ERROR, tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

}
