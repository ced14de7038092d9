package com.vellatia.searcheverything;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;

import java.util.Arrays;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstLaunchListsStorageAndSearchFiltersIt() throws Exception {
        file("Music/Bar foo.mp3");
        file("Docs/notes/foo report.txt");
        file(".hidden");
        file("Zeta bar.txt");
        new java.io.File(storage, "Empty").mkdirs();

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
}
