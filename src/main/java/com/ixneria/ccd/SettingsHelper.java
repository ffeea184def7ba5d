package com.ixneria.ccd;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Formats of values kept in the settings.
 */
public class SettingsHelper {

    /**
     * Day resolution. MainActivity stores the first start date with it, and WhatsNewActivity
     * compares that text with today's.
     */
    public static final DateFormat FIRST_TIME_STARTUP_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
}
