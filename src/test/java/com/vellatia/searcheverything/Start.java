/*
 * Drives MainActivity as a command: storage is pointed at the folder before the activity is built,
 * an optional search is typed, then the title and adapter rows go to standard output and the
 * window is drawn to a PNG.
 */
package com.vellatia.searcheverything;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

/**
 * The start command, not a test: launches MainActivity in Robolectric on the storage folder given
 * as -Dstorage, types -Dsearch if given, prints the title and the rows, and writes -Dscreenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // -Dstorage has no default; without it Paths.get receives null and the run fails before
        // launch.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")));
        AppTestBase.countTasks();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestBase.settle();
        String search = System.getProperty("search", "");
        // An empty or absent search leaves the search box untouched.
        if (!search.isEmpty()) {
            ((EditText) activity.findViewById(R.id.editTextSearch)).setText(search);
            AppTestBase.settle();
        }

        System.out.println(AppTestBase.title(activity));
        ListViewArrayAdapter rows = (ListViewArrayAdapter) GlobalClass.lv.getAdapter();
        for (ListViewArrayAdapter.FileObject row : rows.fileList) {
            // One tab-separated name and path per row, in adapter order.
            System.out.println(row.fileName + "\t" + row.path);
        }

        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // Defaults to target/screenshot.png; the stream is closed even if compress fails.
        try (OutputStream out = new FileOutputStream(System.getProperty("screenshot", "target/screenshot.png"))) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
