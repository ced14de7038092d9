package com.vellatia.searcheverything;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Launches MainActivity on a storage folder of the test's own. The scan reads the top-level
 * folder that holds external storage, so that folder sits right under "/".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final AtomicInteger unfinished = new AtomicInteger();
    protected File storage;

    @Before
    public void resetApp() throws IOException {
        GlobalClass.firstRun = true;
        GlobalClass.refresh = false;
        GlobalClass.searching = false;
        GlobalClass.search = "";
        GlobalClass.resultCount = 0;
        GlobalClass.size.clear();
        GlobalClass.images.clear();
        countTasks();
        storage = Files.createTempDirectory(Paths.get("/"), "searcheverything-test").toFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
    }

    @After
    public void removeStorage() throws IOException {
        settle();
        try (Stream<Path> paths = Files.walk(storage.toPath())) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    protected File file(String path) throws IOException {
        File f = new File(storage, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[0]);
        return f;
    }

    /** Installs a package of this name, signed with these signatures, in the package manager. */
    protected static PackageInfo install(String name, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.signatures = signatures;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /** Starts MainActivity as the launcher does and waits until its scan is done. */
    protected MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Runs the app's AsyncTasks on the platform's pool as before, counting those not yet done. */
    static void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            unfinished.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    unfinished.decrementAndGet();
                }
            });
        });
    }

    /** Runs the main looper until every AsyncTask is done and all they sent it is handled. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (unfinished.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.yield();
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("the app's tasks did not end");
    }

    /** Handles the main looper's messages one at a time, as they come, until the condition holds. */
    protected static void stepUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there");
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.yield();
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    protected static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** Sets a choice in the default SharedPreferences, where the settings screen keeps it. */
    protected static void setPreference(String key, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean(key, on).commit();
    }

    protected static void tap(String name) {
        row(name).findViewById(R.id.layoutItem).performClick();
        settle();
    }

    /** Long-presses the row and picks the item of that index in the list it offers. */
    protected static void longPress(String name, int item) {
        row(name).findViewById(R.id.layoutItem).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        settle();
    }

    /** Presses a button of the dialog shown last. */
    protected static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    /** Binds the row that the list shows for the entry of this name, as the list does. */
    protected static View row(String name) {
        ListViewArrayAdapter shown = (ListViewArrayAdapter) GlobalClass.lv.getAdapter();
        return shown.getView(names().indexOf(name), null, GlobalClass.lv);
    }

    /** The names that the list shows, in its order. */
    protected static List<String> names() {
        return names((ListViewArrayAdapter) GlobalClass.lv.getAdapter());
    }

    protected static List<String> names(ListViewArrayAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (ListViewArrayAdapter.FileObject entry : adapter.fileList) {
            names.add(entry.fileName);
        }
        return names;
    }
}
