/*
 * Counts app launches in the "apprater" preferences and, once both thresholds are met, shows a
 * dialog that asks the user to rate the app. appLaunched is called once per launch. It saves the
 * new count and the first-launch time before it checks the thresholds. showRateDialog uses the
 * same preferences to set the flag that stops every later prompt.
 */
package com.belletro.apps.nightlampmulticolor;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the launches and, once the app has been used long enough, asks the user to rate it.
 */
public abstract class AppRater {
    /**
     * Counted from the first recorded launch. appLaunched turns it into milliseconds: 3 * 24 * 60
     * * 60 * 1000 = 259,200,000 ms.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * Each call that gets past the flag check adds one to launch_count. The dialog first shows on
     * the seventh call if three days have also passed, and then on every later call until the
     * positive button is pressed.
     */
    public static void appLaunched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dont_show_again", false)) {
            return;
        }

        long launchCount = prefs.getLong("launch_count", 0) + 1;
        long firstLaunch = prefs.getLong("date_first_launch", 0);
        // 0 means no first launch is stored yet, so the current time is saved once and kept on all
        // later calls.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        prefs.edit().putLong("launch_count", launchCount)
                .putLong("date_first_launch", firstLaunch).apply();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(Context context, SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate, (dialog, which) -> {
                    // Set before the store is opened, so the prompt stops even if no activity can
                    // be started. The negative button leaves the flag unset, so the prompt returns
                    // on the next launch.
                    prefs.edit().putBoolean("dont_show_again", true).apply();
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        // Runs when no activity handles market: URIs. The same package is then
                        // opened through its web page.
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.not_now, null)
                .show();
    }
}
