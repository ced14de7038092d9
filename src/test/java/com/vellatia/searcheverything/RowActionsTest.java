/*
 * Checks what a row's tap and long-press menu do. A tap opens a file by its MIME type. A folder,
 * or a file's parent folder, opens through an Open folder chooser. Share, delete and properties
 * act on the chosen file, and an app row can be uninstalled or shown in the store. Each result is
 * read from the intent the activity started, the latest toast or the latest dialog.
 */
package com.vellatia.searcheverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class RowActionsTest extends AppTestBase {

    /**
     * Checks the chooser's action and title, then returns the intent it wraps.
     */
    private static Intent chosen(Intent chooser, String title) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void tapOpensFilesByTypeAndFoldersInAChooser() throws Exception {
        File report = file("Docs/report.txt");
        file("data.unknowntype");
        MainActivity activity = launch();

        tap("report.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(report), view.getData());
        // The .txt extension maps to text/plain.
        assertEquals("text/plain", view.getType());

        tap("Docs");
        Intent folder = chosen(shadowOf(activity).getNextStartedActivity(), "Open folder");
        // Tapping Docs opens report.txt's parent, which is Docs itself, with the plain path as the
        // intent's data.
        assertEquals(report.getParent(), folder.getData().toString());

        // With checkActivities on, starting an intent that no activity resolves throws. The
        // unknown type therefore reaches the app's toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap("data.unknowntype");
        assertEquals("No application installed for this type of file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressSharesOpensFolderAndShowsProperties() throws Exception {
        File report = file("Docs/report.txt");
        MainActivity activity = launch();

        // For a file row, the long-press items are share at 1, delete at 2, open folder at 3 and
        // properties at 4.
        longPress("report.txt", 1);
        Intent send = chosen(shadowOf(activity).getNextStartedActivity(), "Share via");
        assertEquals(Uri.fromFile(report), send.getParcelableExtra(Intent.EXTRA_STREAM));
        longPress("Docs", 1);
        assertEquals("Cannot share folder", ShadowToast.getTextOfLatestToast());

        longPress("report.txt", 3);
        Intent folder = chosen(shadowOf(activity).getNextStartedActivity(), "Open folder");
        assertEquals(report.getParent(), folder.getData().toString());

        longPress("report.txt", 4);
        AlertDialog properties = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Properties", shadowOf(properties).getTitle().toString());
        String message = shadowOf(properties).getMessage().toString();
        // A file made by file() is empty, so its size reads 0 B.
        assertTrue(message, message.contains("Name: report.txt\nType: File\nFile Path: " + report.getPath() + "\nFile Size: 0 B"));
        assertTrue(message, message.contains("Can Read: true\nCan Write: true\nHidden: false"));
    }

    @Test
    public void deleteAsksThenRemovesFromDiskAndList() throws Exception {
        File notes = file("Docs/notes.txt");
        MainActivity activity = launch();

        longPress("Docs", 2);
        assertEquals("Delete?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(notes.exists());

        longPress("Docs", 2);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Deleting Docs removes the folder with the file inside it. Both rows leave the list,
        // which ends up empty.
        assertFalse(notes.getParentFile().exists());
        assertEquals("file deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), names());
        assertEquals("0 Total files", title(activity));
    }

    @Test
    public void deleteDuringASearchRemovesTheEntryFromTheFullList() throws Exception {
        file("a.txt");
        file("b.log");
        File c = file("c.txt");
        MainActivity activity = launch();
        EditText search = (EditText) activity.findViewById(R.id.editTextSearch);
        search.setText("txt");
        settle();

        // Saved before the delete. The full adapter stays in GlobalClass while the list shows a
        // filtered one, and both must lose c.txt.
        ListViewArrayAdapter full = GlobalClass.itemListViewAdaptor;

        longPress("c.txt", 2);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(c.exists());
        assertEquals(Arrays.asList("a.txt", "b.log"), names(full));
        assertEquals(Arrays.asList("a.txt"), names());
    }

    @Test
    public void longPressOnAnAppUninstallsItOrOpensItsStorePage() {
        setPreference("prefApp", true);
        MainActivity activity = launch();

        // The app's own package is listed as Search Everything. For app rows, item 0 uninstalls
        // the app and item 2 opens its store page.
        longPress("Search Everything", 0);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.searcheverything", uninstall.getDataString());

        longPress("Search Everything", 2);
        assertEquals("market://details?id=com.example.searcheverything", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
