/*
 * Counts launches in a private preferences file and shows a rating dialog once the launch count
 * and the days since the first recorded launch both reach their thresholds. The dialog's listeners
 * reuse the editor made at launch. Rate and No thanks set a flag that stops all counting, while
 * Later sets the count back to zero.
 */
package com.vellatia.searcheverything;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

/**
 * Asks the user to rate the app once it has been launched often enough over enough days. Its
 * counts live in a SharedPreferences file of their own, apart from the scan's saved list.
 */
public class AppRater {
    static final int DAYS_UNTIL_PROMPT = 3;
    static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(final MainActivity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once either final answer has been given, launches are no longer counted at all.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();
        // The count includes this launch, so the seventh launch is the first that can get past the
        // check below.
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no stamp yet, so the first counted launch records the current time and
        // keeps it from then on.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
        }
        editor.commit();

        // With the first launch at time T, the dialog waits until T plus 3 × 86,400,000 ms, which
        // is 259,200,000 ms. Both conditions must fail before the dialog shows.
        if (launchCount < LAUNCHES_UNTIL_PROMPT
                || System.currentTimeMillis() < firstLaunch + DAYS_UNTIL_PROMPT * DateUtils.DAY_IN_MILLIS) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle("Rate Search Everything")
                .setMessage("If you enjoy using Search Everything, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("dontshowagain", true).commit();
                        activity.openPlayStore(activity.getPackageName());
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // count the launches again from here
                        editor.putLong("launch_count", 0).commit();
                    }
                })
                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("dontshowagain", true).commit();
                    }
                })
                .show();
    }
}
