/*
 * appLaunched is meant to run once per launch: it keeps a launch count and the first launch time
 * in the default shared preferences, and shows the dialog when both thresholds are met. The
 * dialog's buttons write back to the same preferences, either stopping the prompts for good or
 * restarting the count.
 */
package com.brileno.confcalldialerstd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Counts launches and, once enough launches and days have passed since the first one, asks the
 * user to rate the app in the store.
 */
public class AppRater {

    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static final long DAYS_UNTIL_PROMPT = 3;

    private static final String LAUNCH_COUNT = "app_rater_launch_count";
    private static final String FIRST_LAUNCH = "app_rater_first_launch";
    private static final String DONT_ASK_AGAIN = "app_rater_dont_ask_again";

    public static void appLaunched(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(DONT_ASK_AGAIN, false)) {
            return;
        }

        // The count is saved on every launch, including launches that show the dialog, so the
        // dialog keeps coming back on later launches until one of its buttons is chosen.
        long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        // The current time is only a default for the first launch; it is saved below, so later
        // launches read the stored value.
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, System.currentTimeMillis());
        prefs.edit().putLong(LAUNCH_COUNT, launchCount).putLong(FIRST_LAUNCH, firstLaunch).apply();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONT_ASK_AGAIN, true).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                // Later counts launches and days again from now.
                .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().remove(LAUNCH_COUNT).remove(FIRST_LAUNCH).apply();
                    }
                })
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONT_ASK_AGAIN, true).apply();
                    }
                })
                .show();
    }
}
