/*
 * Checks MainActivity's list and title. On the first launch the list holds every file and folder
 * under storage. A search narrows it, with the title counting the results, and a refresh replaces
 * it. A configuration change during a scan keeps the same activity and only one copy of each
 * entry.
 */
package com.vellatia.searcheverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import java.util.Arrays;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstLaunchListsStorageAndSearchFiltersIt() throws Exception {
        file("Music/Bar foo.mp3");
        file("Docs/notes/foo report.txt");
        file(".hidden");
        file("Zeta bar.txt");
        new File(storage, "Empty").mkdirs();

        MainActivity activity = launch();

        // The order ignores case and depth. Folders and files are mixed, and nested entries such
        // as notes and foo report.txt sit among the top-level ones. All 8 entries are counted,
        // folders included.
        assertEquals(Arrays.asList(".hidden", "Bar foo.mp3", "Docs", "Empty", "foo report.txt", "Music", "notes", "Zeta bar.txt"), names());
        assertEquals("8 Total files", title(activity));

        EditText search = (EditText) activity.findViewById(R.id.editTextSearch);
        // Matching ignores case and word order. FOO bar finds Bar foo.mp3 but not foo report.txt
        // or Zeta bar.txt, since each of those has only one of the words.
        search.setText("FOO bar");
        settle();
        assertEquals(Arrays.asList("Bar foo.mp3"), names());
        assertEquals("1 Result", title(activity));

        search.setText("");
        settle();
        assertEquals(8, names().size());
        assertEquals("8 Total files", title(activity));
    }

    @Test
    public void firstResultsShownCarryTheirCount() throws Exception {
        for (int i = 0; i < 11; i++) {
            file("song" + i + ".mp3");
        }
        MainActivity activity = launch();

        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("song");
        // Handling one message at a time catches the title after ten of the eleven matches are
        // shown and before the last one is added.
        stepUntil(() -> title(activity).contains("Result"));
        assertEquals("10 Results", title(activity));
        settle();
        assertEquals("11 Results", title(activity));
    }

    @Test
    public void refreshShowsTheRescannedList() throws Exception {
        file("old.txt");
        File gone = file("Docs/gone.txt");
        MainActivity activity = launch();
        assertEquals(Arrays.asList("Docs", "gone.txt", "old.txt"), names());

        file("Docs/new.txt");
        assertTrue(gone.delete());
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // While the title reads Sorting list, the rescanned entries are already shown: gone.txt is
        // gone and new.txt is in.
        stepUntil(() -> title(activity).equals("Sorting list"));
        assertEquals(Arrays.asList("Docs", "new.txt", "old.txt"), names());
        settle();

        assertEquals(Arrays.asList("Docs", "new.txt", "old.txt"), names());
        assertEquals("3 Total files", title(activity));
    }

    @Test
    public void turningTheScreenDuringAScanStartsNoSecondOne() throws Exception {
        file("a.txt");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        settle();

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        Configuration shown = activity.getResources().getConfiguration();
        Configuration turned = new Configuration(shown);
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = shown.screenHeightDp;
        turned.screenHeightDp = shown.screenWidthDp;
        controller.configurationChange(turned);
        settle();

        // The same instance after the change means the activity was not recreated, and a.txt
        // appears only once.
        assertSame(activity, controller.get());
        assertEquals(Arrays.asList("a.txt"), names());
        assertEquals("1 Total files", title(activity));
    }
}
