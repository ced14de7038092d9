/*
 * Checks, with prefApp on, that an installed package with a launcher activity appears in the list
 * under its label. The tests also check that a search finds it, that a tap starts it and that a
 * long press opens its details settings. They then check that apps found by a refresh reach the
 * list without the adapter and the view disagreeing.
 */
package com.vellatia.searcheverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

public class AppPackagesTest extends AppTestBase {
    private static final String NOTES = "com.example.notes";

    @Before
    public void installNotes() {
        // loadLabel returns nonLocalizedLabel here, so the row is named Quick Notes.
        install(NOTES).applicationInfo.nonLocalizedLabel = "Quick Notes";
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(NOTES, NOTES + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER filter on the activity gives the package a launch intent, and the tap
        // below must start that activity.
        packages.addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void appsAreListedFoundAndLaunched() throws Exception {
        file("notes.txt");
        setPreference("prefApp", true);
        MainActivity activity = launch();
        assertTrue(names().contains("Quick Notes"));

        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("quick notes");
        settle();
        assertEquals(Arrays.asList("Quick Notes"), names());

        tap("Quick Notes");
        assertEquals(new ComponentName(NOTES, NOTES + ".Main"), shadowOf(activity).getNextStartedActivity().getComponent());

        // For an app row, item 1 opens the details settings page, addressed by a package: URI.
        longPress("Quick Notes", 1);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:" + NOTES, info.getDataString());
    }

    @Test
    public void appsOfAFirstScanReachTheListAsItIsTold() throws Exception {
        MainActivity activity = launch();
        file("notes.txt");
        setPreference("prefApp", true);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);

        // between the messages that the UI thread handles, the list knows of each entry
        stepUntil(() -> {
            // Checked before each message is handled, so a row count that runs ahead of or behind
            // the adapter fails at once. The loop ends when the scan clears searching.
            assertEquals(GlobalClass.itemListViewAdaptor.getCount(), GlobalClass.lv.getCount());
            return !GlobalClass.searching;
        });
        assertTrue(names().containsAll(Arrays.asList("notes.txt", "Quick Notes")));
    }
}
