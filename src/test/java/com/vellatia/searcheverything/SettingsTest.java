/*
 * Checks that choices made on the settings screen change MainActivity's list once the screen
 * returns, and that they hold across refreshes and new launches. choose drives the real
 * SettingsActivity, hands MainActivity a cancelled result and then settles.
 */
package com.vellatia.searcheverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.text.TextUtils;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class SettingsTest extends AppTestBase {

    /** Opens the settings from the menu, sets a choice as a tap on its box does, and goes back. */
    private static void choose(MainActivity activity, String key, boolean checked) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        ((CheckBoxPreference) settings.findPreference(key)).setChecked(checked);
        settings.finish();
        // The result carries RESULT_CANCELED and no data, so the list must change from the stored
        // preferences alone.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_CANCELED, null);
        settle();
    }

    @Test
    public void hiddenFilesStayOutAfterRescansAndLaunches() throws Exception {
        file(".nomedia");
        file("Docs/.cache/a.txt");
        file("Docs/b.txt");
        MainActivity activity = launch();
        assertEquals(Arrays.asList(".cache", ".nomedia", "a.txt", "b.txt", "Docs"), names());

        choose(activity, "prefHidden", false);
        // With prefHidden off, .cache, .nomedia and a.txt, which sits inside .cache, all drop out.
        assertEquals(Arrays.asList("b.txt", "Docs"), names());

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        settle();
        assertEquals(Arrays.asList("b.txt", "Docs"), names());

        launch();
        assertEquals(Arrays.asList("b.txt", "Docs"), names());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The choice is read back through a fresh settings screen, which shows it was kept in
        // storage.
        assertFalse(((CheckBoxPreference) settings.findPreference("prefHidden")).isChecked());
    }

    @Test
    public void foldersOffAndShortPaths() throws Exception {
        file("Docs/Old/b.txt");
        MainActivity activity = launch();

        choose(activity, "prefFolder", false);
        assertEquals(Arrays.asList("b.txt"), names());

        choose(activity, "prefFullPath", false);
        TextView path = (TextView) row("b.txt").findViewById(R.id.textViewPath);
        // With prefFullPath off, the path is cut to one line that ends in an ellipsis.
        assertEquals(1, path.getMaxLines());
        assertEquals(TextUtils.TruncateAt.END, path.getEllipsize());
    }
}
