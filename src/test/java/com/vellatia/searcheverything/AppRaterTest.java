/*
 * Drives AppRater through repeated launches, with the first-launch time written straight into its
 * preferences file. The tests check that the dialog appears only on the seventh launch once three
 * days have passed, that Rate opens the app's store page, that No thanks stops later dialogs, and
 * that launches inside the waiting time show none.
 */
package com.vellatia.searcheverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppRaterTest extends AppTestBase {

    private static void firstLaunchedDaysAgo(int days) {
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - days * 24L * 60 * 60 * 1000)
                .commit();
    }

    /** Launches until the launch count is reached, checking that only the last one asks. */
    private MainActivity launchUntilAsked() {
        // Runs six launches while the threshold is 7, and none of them may show a dialog.
        for (int i = 1; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++) {
            launch();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        MainActivity activity = launch();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return activity;
    }

    @Test
    public void rateOpensTheStorePage() {
        firstLaunchedDaysAgo(AppRater.DAYS_UNTIL_PROMPT);
        MainActivity activity = launchUntilAsked();

        answer(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.searcheverything", store.getDataString());
    }

    @Test
    public void noThanksEndsTheAsking() {
        firstLaunchedDaysAgo(AppRater.DAYS_UNTIL_PROMPT);
        launchUntilAsked();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        answer(DialogInterface.BUTTON_NEGATIVE);

        for (int i = 0; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++) {
            launch();
        }
        // Seven more launches would be enough to ask again, so if the latest dialog is still the
        // answered one, no new dialog was built.
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void manyLaunchesTooSoonDoNotAsk() {
        firstLaunchedDaysAgo(AppRater.DAYS_UNTIL_PROMPT - 1);
        for (int i = 0; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++) {
            launch();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
