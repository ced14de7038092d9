package com.vellatia.searcheverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;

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

        assertEquals(Arrays.asList(".hidden", "Bar foo.mp3", "Docs", "Empty", "foo report.txt", "Music", "notes", "Zeta bar.txt"), names());
        assertEquals("8 Total files", title(activity));

        EditText search = (EditText) activity.findViewById(R.id.editTextSearch);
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
    public void refreshShowsTheRescannedList() throws Exception {
        file("old.txt");
        File gone = file("Docs/gone.txt");
        MainActivity activity = launch();
        assertEquals(Arrays.asList("Docs", "gone.txt", "old.txt"), names());

        file("Docs/new.txt");
        assertTrue(gone.delete());
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        settle();

        assertEquals(Arrays.asList("Docs", "new.txt", "old.txt"), names());
        assertEquals("3 Total files", title(activity));
    }
}
