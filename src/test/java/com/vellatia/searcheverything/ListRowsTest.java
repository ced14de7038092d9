/*
 * Checks how list rows are bound. After a refresh, a folder row shows the summed size of the files
 * under it. With prefThumbnail on, a PNG row shows a scaled thumbnail while other files show the
 * generic icon.
 */
package com.vellatia.searcheverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class ListRowsTest extends AppTestBase {

    @Test
    public void folderRowShowsItsSizeAfterARescan() throws Exception {
        Files.write(file("Docs/a.bin").toPath(), new byte[1024]);
        // The files hold 1024 and 512 bytes, so Docs totals 1536 bytes, shown as 1.5 KB. b.bin
        // sits a level deeper and still counts.
        Files.write(file("Docs/Old/b.bin").toPath(), new byte[512]);
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        settle();

        View folder = row("Docs");
        View bin = row("a.bin");
        // Both rows are bound first and settle runs next, so any work queued while binding has
        // finished before the views are checked.
        settle();
        assertEquals("1.5 KB", ((TextView) folder.findViewById(R.id.textViewSize)).getText().toString());
        assertNull(((ImageView) bin.findViewById(R.id.imageViewThumbnail)).getDrawable());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pngRowShowsItsThumbnail() throws Exception {
        try (OutputStream out = new FileOutputStream(new File(storage, "photo.png"))) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        file("notes.txt");
        setPreference("prefThumbnail", true);
        launch();

        View png = row("photo.png");
        View txt = row("notes.txt");
        settle();
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) png.findViewById(R.id.imageViewThumbnail)).getDrawable()).getBitmap();
        // A 200×100 image comes back as 50×25, a quarter of each side, which keeps its 2:1 shape.
        assertEquals(50, thumbnail.getWidth());
        assertEquals(25, thumbnail.getHeight());
        Bitmap icon = ((BitmapDrawable) ((ImageView) txt.findViewById(R.id.imageViewThumbnail)).getDrawable()).getBitmap();
        assertTrue(icon.sameAs(((BitmapDrawable) GlobalClass.context.getResources().getDrawable(R.mipmap.ext_)).getBitmap()));
    }
}
