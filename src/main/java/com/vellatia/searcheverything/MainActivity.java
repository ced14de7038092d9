/*
 * Indexes the files under external storage into a list and filters it by the text typed in the
 * search box. onCreate adds a horizontal progress bar to the window's decor view just below the
 * action bar, binds the list view to the adapter held in GlobalClass, starts populate and links
 * text changes to search. Users without the paid key also get one of two bottom banners. populate
 * runs populateItems in the background: it may replay paths saved in SharedPreferences, walks the
 * storage tree through getRootFolder and traverse, adds installed apps if chosen, sorts, and saves
 * the list back as numbered preference keys plus "total". Display steps reach the UI thread as
 * publishProgress messages whose third value picks the action, and state is shared through
 * GlobalClass static fields such as search, searching, refresh and firstRun and through the
 * progress and traverse fields written by the walk.
 */
package com.vellatia.searcheverything;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.FutureTask;

public class MainActivity extends ActionBarActivity {
    ArrayAdapter<String> arrayAdapter;
    FrameLayout decorView;
    ListViewArrayAdapter itemListViewAdaptor;
    /**
     * Adapter that a rescan fills off-screen while the previous list stays shown; after a scan
     * with no saved data it is pointed at the shown adapter, so the app-list, sort and save steps
     * can use this name in either case.
     */
    ListViewArrayAdapter tempViewAdaptor;
    EditText et;
    /**
     * Absolute paths of symlinked entries found by getRootFolder; traverse neither lists nor
     * enters any folder whose path contains one of them. Paths are added on each scan.
     */
    List<String> excludeFolders = new ArrayList<String>();
    /**
     * Scan progress in percent, written by computeProgress on the background thread and read by
     * onProgressUpdate when it moves the bar.
     */
    int progress = 0;
    ActionBar actionBar = null;
    String title = "";
    Boolean searchApplications = true;
    Boolean ProVersion = false;
    // admob
    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private AdView adView;
    /**
     * Keeps the AdView from being added to the layout a second time when onAdLoaded fires again
     * for a later ad.
     */
    Boolean addedAds = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        // Stores this activity in a static field; each new instance, for example after a rotation,
        // replaces it.
        GlobalClass.context = this;

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle("Search Everything");

        // Instantiate a ProgressBar.
        GlobalClass.progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Set the layout parameters for the ProgressBar.
        GlobalClass.progressBar.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, 24));

        GlobalClass.progressBar.setProgress(0);

        // The bar sits on top of the decor view rather than inside the layout, so its vertical
        // position has to be set by hand below.
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        decorView.addView(GlobalClass.progressBar);

        // setY exists only from Honeycomb on; on older versions the bar keeps its default place at
        // the top of the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final ViewTreeObserver observer = GlobalClass.progressBar.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // place the progress bar just below the action bar
                    GlobalClass.progressBar.setY(getActionBarHeight() + getStatusBarHeight() - 10);

                    // Ensure you call it only once :
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        // removeGlobalOnLayoutListener is the older name of the removal call, used
                        // here only below Jelly Bean.
                        observer.removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

        // The adapter lives in a GlobalClass field so populateItems and search can replace and
        // filter it from anywhere in this class.
        GlobalClass.itemListViewAdaptor = new ListViewArrayAdapter(this, new ArrayList<>());
        GlobalClass.lv = (ListView) findViewById(R.id.listViewItems);
        GlobalClass.lv.setAdapter(GlobalClass.itemListViewAdaptor);
        GlobalClass.lv.setDivider(null);
        GlobalClass.lv.setDividerHeight(2);


        // Starts the background load straight away; it runs while the rest of onCreate sets up the
        // search box and banners.
        populate();

        et = (EditText) findViewById(R.id.editTextSearch);
        // Set before the watcher is attached, so restoring the previous query does not start a new
        // search.
        et.setText(GlobalClass.search);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Only a change in the trimmed text starts a search, so adding a trailing space to
            // "abc" does nothing, while "abc d" searches and stores the untrimmed text.
            @Override
            public void onTextChanged(CharSequence search, int start, int before, int count) {
                // When user changed the Text
                if(!search.toString().trim().equals(GlobalClass.search))
                    MainActivity.this.search(search.toString());
            }
        });


        AppRater.app_launched(this);

        // Both banners are skipped when ProMode reports the paid key.
        Boolean ProVersion = ProMode.isInPaidMode(this);
        if (!ProVersion) {

            // true shows the admob banner, false the custom banner
            boolean showAdmob = true;
            String highRocketPackageName = "com.example.highrocket.android";
            boolean appInstalled = ProMode.isPackageInstalled(highRocketPackageName, this);
            // When the package named above is absent, a draw from 0 to 100 inclusive picks the
            // custom banner for values 0 to 39, i.e. 40 of 101 outcomes; when it is installed the
            // AdMob banner is always used.
            if (!appInstalled) {
                int randomNumber = randInt(0, 100);
                Log.e("random Number", String.valueOf(randomNumber));
                if (randomNumber < 40) {
                    showAdmob = false;
                } else {
                    showAdmob = true;
                }
            }

            if (!showAdmob) {
                addCustomBanner(highRocketPackageName);
            } else {
                addAdmobBanner();
            }
        }

    }

    /**
     * Returns a uniform value in [min, max] with both ends included; for example (0, 100) calls
     * nextInt(101). If max is below min the bound is zero or negative and nextInt throws
     * IllegalArgumentException.
     */
    public static int randInt(int min, int max) {
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Builds the banner off-screen and attaches it to the bottom layout only after an ad has
     * loaded, so a failed load leaves that area empty.
     */
    private void addAdmobBanner() {
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeBottomAds);

        // Create an ad.
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AD_UNIT_ID);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (!addedAds) {
                    layout.addView(adView);
                    addedAds = true;
                }
            }

            @Override
            public void onAdFailedToLoad(int errCode) {
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Adds a tappable image to the bottom layout at once, fitted inside a 140 px maximum height
     * with 50 px of padding on each side; a tap opens the store page for packageName.
     */
    private void addCustomBanner(final String packageName) {
        // custom banner
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeBottomAds);
        ImageView imageButtonHighRocket = new ImageView(this);
        imageButtonHighRocket.setImageResource(R.mipmap.banner_small);
        imageButtonHighRocket.setBackgroundColor(Color.TRANSPARENT);
        imageButtonHighRocket.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageButtonHighRocket.setAdjustViewBounds(true);
        imageButtonHighRocket.setMaxHeight(140);
        int padding = 50;
        imageButtonHighRocket.setPadding(padding, 0, padding, 0);
        imageButtonHighRocket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open the playstore
                openPlayStore(packageName);
            }
        });

        layout.addView(imageButtonHighRocket);

        // getLayoutParams is non-null here because addView has just given the image default
        // RelativeLayout parameters.
        Log.e("params", imageButtonHighRocket.getLayoutParams().toString());

    }

    /**
     * Prefers the measured height of the support action bar, which is 0 before its first layout;
     * in that case the themed actionBarSize is turned into pixels, using the platform attribute
     * from Honeycomb on and the support library's own attribute before that. Returns 0 if neither
     * resolves.
     */
    private int getActionBarHeight() {
        int actionBarHeight = getSupportActionBar().getHeight();
        if (actionBarHeight != 0)
            return actionBarHeight;
        final TypedValue tv = new TypedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        } else {
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when it
     * does not exist, which leaves the result at 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Tries the market: URI first and, only when no app can handle it, opens the web details page
     * for the same package.
     */
    public void openPlayStore(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }

    }

    /**
     * While GlobalClass.searching is set the refresh item is hidden, so no second scan can be
     * started from the menu; onPostExecute clears the flag and invalidates the menu, which
     * rebuilds it from the resource.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (GlobalClass.searching) {

                menu.findItem(R.id.action_refresh).setVisible(false);
                invalidateOptionsMenu();
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Clearing first stops repeated calls from adding the items again; a
            // StackOverflowError during inflation is swallowed and the method still returns true.
            menu.clear();
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        } catch (StackOverflowError e) {

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_refresh:
                refresh();
                return true;
            case R.id.action_settings:
                openSettings();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void openSettings() {
        Intent i = new Intent(this, SettingsActivity.class);
        // Request code 1 is not checked on return: onActivityResult refreshes whatever comes back,
        // so changed settings are read by a new scan.
        startActivityForResult(i, 1);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        refresh();
    }

    /**
     * Does nothing while a scan runs. Setting GlobalClass.refresh makes the next load skip
     * replaying the saved paths and keep the current title instead of showing the loading text.
     */
    public void refresh() {
        if (!GlobalClass.searching) {
            GlobalClass.refresh = true;
            populate();
        }
    }


    /**
     * executeOnExecutor exists only from Honeycomb on; naming the thread pool keeps the scan from
     * queuing behind other AsyncTasks on the default serial executor.
     */
    public void populate() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new populateItems().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new populateItems().execute();
        }
    }

    /**
     * Stores the raw query, increments GlobalClass.resultCount and lets the shown adapter filter
     * itself; after the adapter is replaced, the sort and update search steps call this again so
     * the new list is filtered.
     */
    public void search(String s) {
        GlobalClass.search = s;
        GlobalClass.resultCount++;
        GlobalClass.itemListViewAdaptor.search(s);

    }

    /**
     * Count of entries seen in the current scan, hidden ones included; reset in onPreExecute and
     * passed to computeProgress.
     */
    int traverse = 0;
    /**
     * Holds the outcome of the most recent exclude check in traverse.
     */
    Boolean skipSymlink = false;

    /**
     * Depth-first walk of dir. Each file, and each folder when GlobalClass.prefFolder is set, is
     * posted to the UI thread as a "search" message while GlobalClass.firstRun holds, and
     * otherwise added straight to tempViewAdaptor followed by progress messages. Folders that are
     * symlinks, lie under storage/emulated/legacy or match excludeFolders are neither listed nor
     * entered. An exception or out-of-memory error is logged and ends the rest of that directory's
     * listing only, since each recursive call has its own catch.
     */
    public void traverse(File dir, populateItems task) {
        if (dir.exists()) {
            try {

                File[] files = dir.listFiles();
                // listFiles returns null when dir is not a directory or cannot be read, and then
                // nothing is listed.
                if (files != null) {
                    for (int i = 0; i < files.length; ++i) {
                        File file = files[i];
                        traverse++;

                        // check if user wants to search hidden files
                        if (!GlobalClass.prefHidden && file.getName().startsWith(".")) {

                            // avoid non displayed files
                            continue;
                        }

                        if (file.isDirectory()) {


                            if (!isSymlink(file) && !file.getAbsoluteFile().toString().contains("storage/emulated/legacy")) {

                                // check if the directory is in the excluded list
                                for (int counter2 = 0; counter2 < excludeFolders.size(); counter2++) {

                                    // A substring match, so an excluded "/a/b" also excludes
                                    // "/a/bc" and everything below either.
                                    if (file.getAbsoluteFile().toString().contains(excludeFolders.get(counter2))) {
                                        // value was found

                                        skipSymlink = true;
                                    } else {
                                        skipSymlink = false;
                                    }

                                    if (skipSymlink) {
                                        // no need to search for more
                                        // found to be required to skip this folder
                                        break;
                                    }
                                }

                                if (!skipSymlink) {

                                    // if users wants to show folders
                                    if (GlobalClass.prefFolder) {
                                        // A first run fills the shown adapter through the UI
                                        // thread; later runs build the off-screen list and only
                                        // move the bar, plus the title while no search text is
                                        // set.
                                        if (GlobalClass.firstRun) {
                                            task.doProgress(file.getName(), file.getAbsolutePath(), "search", "0");
                                        } else {
                                            tempViewAdaptor.addValue(file.getName(), file.getAbsolutePath(), "0", "");
                                            // Progress is measured against the size of the shown
                                            // list, which is the previous scan's result.
                                            computeProgress(traverse, 0);

                                            task.doProgress("", "", "update progress", "");
                                            if (GlobalClass.search.equals("")) {
                                                task.doProgress("", "", "update by traversing background", "");
                                            }
                                        }

                                    }

                                    traverse(file, task);

                                }
                            }

                        } else {

                            // Files are listed the same way as folders, but whatever prefFolder is
                            // set to.
                            if (GlobalClass.firstRun) {
                                task.doProgress(file.getName(), file.getAbsolutePath(), "search", "0");
                            } else {

                                tempViewAdaptor.addValue(file.getName(), file.getAbsolutePath(), "0", "");
                                computeProgress(traverse, 0);

                                task.doProgress("", "", "update progress", "");
                                if (GlobalClass.search.equals("")) {
                                    task.doProgress("", "", "update by traversing background", "");
                                }
                            }

                        }

                    }
                }
            } catch (Exception e) {
                Log.e("error traverse", dir.toString());
            } catch (final OutOfMemoryError e) {
                Log.e("error out of memory", dir.toString());
            }

        }
    }

    /**
     * Resolves the parent to its canonical path and rebuilds the entry under it, so only the last
     * name can change when resolved: if x is a link to /data/y, its canonical form /data/y differs
     * from the rebuilt canonical-parent/x and it counts as a link. A link higher up in the path
     * alone does not count. Throws IOException when resolving fails.
     */
    public static boolean isSymlink(File file) throws IOException {
        Boolean r = false;

        File canon;
        if (file.getParent() == null) {
            canon = file;
        } else {
            File canonDir = file.getParentFile().getCanonicalFile();
            canon = new File(canonDir, file.getName());
        }

        r = !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
        if (r) {
            Log.e("Sysmlink", file.getAbsolutePath());
        }

        return (r);
    }

    /**
     * Adds each direct child of root that isSymlink reports to excludeFolders, without recursing.
     * A null listing for an unreadable root throws inside the try, is caught and logged, and root
     * is returned unchanged.
     */
    public File searchSymLinkAndExclude(File root) {
        if (root.exists()) {
            try {

                File[] files = root.listFiles();

                for (int i = 0; i < files.length; ++i) {
                    File file = files[i];

                    // check if is symlink
                    Boolean symlink = isSymlink(file);
                    if (symlink) {
                        // add to array of toExcludeList
                        excludeFolders.add(file.getAbsolutePath());
                        Log.e("Symlink", file.toString());
                    }
                }

            } catch (Exception e) {
                Log.e("searchSymLinkAndExclude error traverse", root.toString());
                e.printStackTrace();
            }

        }
        return root;
    }

    /**
     * Climbs to the ancestor just below "/", checking each ancestor's children for symlinks on the
     * way; for example /storage/emulated/0 visits /storage/emulated and then /storage, and returns
     * /storage, so the scan covers everything under that top folder. The starting folder's own
     * children are not checked, and a folder whose parent is already "/" is returned as is.
     */
    public File getRootFolder(File root) {

        while (!root.getParentFile().getAbsolutePath().equals("/")) {
            root = root.getParentFile();
            searchSymLinkAndExclude(root);
        }
        return root;
    }

    /**
     * count is the number of entries seen so far. Only progressPart 0 sets a value; any other
     * value leaves 0. The 100/111 factor makes the scan reach 90 when the count matches the old
     * total, leaving 90 to 100 for saving. For example, 1000 of 1000 gives 100, then 90.
     */
    public void computeProgress(int count, int progressPart) {
        progress = 0;

        // 0 for progresspart means 0-100%
        if (progressPart == 0) {

            int total = GlobalClass.itemListViewAdaptor.getCount();
            // An empty shown list would divide by zero, so it counts as 1.
            if (total <= 0) {
                total = 1;
            }
            // Integer division at both steps: 450 of 1000 gives 45, then 4500 / 111 = 40.
            progress = (count * 100) / total;
            // correction
            progress = (progress * 100) / 111;
        }

    }

    /**
     * One load pass: onPreExecute sets GlobalClass.searching and resets the bar, doInBackground
     * loads, rescans and saves, onProgressUpdate applies each message on the UI thread, and
     * onPostExecute re-filters the list and clears the flag.
     */
    private class populateItems extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            GlobalClass.searching = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                invalidateOptionsMenu();
            }

            // Reset on the UI thread before the background walk starts counting again.
            traverse = 0;
            try {
                GlobalClass.progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {

            }
            // A refresh keeps the current title instead of showing the loading text.
            if (!GlobalClass.refresh)
                actionBar.setTitle("Loading list...");

            GlobalClass.progressBar.setProgress(0);
        }

        @Override
        protected String doInBackground(String... params) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            File root = Environment.getExternalStorageDirectory();

            // Preferences are read again on every run, so values saved in SettingsActivity apply
            // to the next scan; until the user saves one, the default given here is used.
            GlobalClass.prefFullName = prefs.getBoolean("prefFullName", true);
            GlobalClass.prefFullPath = prefs.getBoolean("prefFullPath", true);
            GlobalClass.prefHidden = prefs.getBoolean("prefHidden", true);
            GlobalClass.prefBold = prefs.getBoolean("prefBold", true);
            GlobalClass.prefFolder = prefs.getBoolean("prefFolder", true);
            GlobalClass.prefApp = prefs.getBoolean("prefApp", false);
            GlobalClass.prefThumbnail = prefs.getBoolean("prefThumbnail", false);

            // check if there is data saved
            if (prefs.getInt("total", 0) != 0) {
                // A non-zero "total" means an earlier run saved the list under keys "0" to
                // total-1, so this run builds its scan off-screen rather than showing entries one
                // by one.
                GlobalClass.firstRun = false;

                // Skipped on refresh, because the list from the previous load is still in the
                // shown adapter.
                if (!GlobalClass.refresh) {

                    // get size of array of files LIST
                    int total = prefs.getInt("total", 0);
                    // used for publishProgress,
                    File f = new File("");
                    // get all paths
                    for (int counter = 0; counter < total; counter++) {
                        // to saved path
                        String path = prefs.getString(String.valueOf(counter), "");
                        // convert path to name

                        f = new File(path);
                        // update listview
                        publishProgress(f.getName(), path, "preferences", String.valueOf(counter));
                    }


                    // search the text, on the UI thread once it has added the loaded entries
                    if (!GlobalClass.search.trim().equals("")) {
                        publishProgress("", "", "update search");
                    }

                }

                // traverse folder and check for changes
                GlobalClass.refresh = false;

                // Sent on refresh as well, so the title shows the current total before the rescan
                // starts.
                publishProgress("", "", "update search");

                // make a temp list that replaces the old one when done
                tempViewAdaptor = new ListViewArrayAdapter(MainActivity.this, new ArrayList<>());

                // Rescans while the saved list stays visible; with firstRun false, traverse fills
                // tempViewAdaptor and sends only progress messages.
                traverse(getRootFolder(root), this);

                tempViewAdaptor.sortList();
                // the saved list is shown in full before the new one replaces it
                waitForUi();
                // From here on, search, sort and save all act on the rescanned list.
                GlobalClass.itemListViewAdaptor = tempViewAdaptor;

            } else {
                // File list not available
                // initialize file list
                publishProgress("", "", "update");

                // With no saved list, the bar was hidden by the "update" message above, and each
                // entry is posted to the UI thread as it is found while firstRun holds.
                traverse(getRootFolder(root), this);

                // Both names now refer to the shown adapter, so the app-list and sort steps below
                // work in either branch.
                tempViewAdaptor = GlobalClass.itemListViewAdaptor;


            }

            // Installed apps are added as entries with the app name as name and the package name
            // as path.
            if (GlobalClass.prefApp) {
                AppPackages ap = new AppPackages(getApplicationContext());

                ArrayList<AppPackages.PInfo> apps = ap.getPackages();
                for (AppPackages.PInfo packageInfo : apps) {
                    // on the first run this is the shown list, which the UI thread fills
                    if (GlobalClass.firstRun)
                        publishProgress(packageInfo.appname, packageInfo.pname, "search", "0");
                    else
                        tempViewAdaptor.addValue(packageInfo.appname, packageInfo.pname, "0", "");
                }
            }

            // sort
            publishProgress("", "", "sort");
            GlobalClass.itemListViewAdaptor = tempViewAdaptor;

            // The sort message is sent both before and after this assignment, and each one sorts
            // and re-filters whichever adapter is shown when the UI thread handles it.
            publishProgress("", "", "sort");

            // all entries sent are added and sorted before they are saved
            waitForUi();

            // clear the old list first in SharedPreferences, keeping the settings
            SharedPreferences.Editor editor = prefs.edit();
            // Loops up to the old total, so keys left over from a longer earlier list are removed
            // before the new ones are written.
            for (int counter = 0; counter < prefs.getInt("total", 0); counter++) {
                editor.remove(String.valueOf(counter));
            }

            // save to preferences

            for (int counter = 0; counter < GlobalClass.itemListViewAdaptor.getCount(); counter++) {

                // Each path is stored under its index as a string key, in the list's sorted order
                // at save time.
                editor.putString(String.valueOf(counter), GlobalClass.itemListViewAdaptor.fileList.get(counter).path);
                // update progress
                publishProgress("", "", "Saving data", String.valueOf(counter));

            }


            // save total to last
            editor.putInt("total", GlobalClass.itemListViewAdaptor.getCount());

            // save the preferences value
            editor.commit();

            // "update" hides the progress bar once saving has finished.
            publishProgress("", "", "update");

            return "";
        }

        /**
         * Waits until the UI thread has handled every progress message sent so far.
         */
        private void waitForUi() {
            // runOnUiThread posts this empty task to the main looper behind every onProgressUpdate
            // message already queued, so when it runs all of them have been handled. get blocks
            // this background thread until then, and any exception, such as an interrupt, just
            // ends the wait.
            FutureTask<Void> handled = new FutureTask<Void>(new Runnable() {
                public void run() {
                }
            }, null);
            runOnUiThread(handled);
            try {
                handled.get();
            } catch (Exception e) {
            }
        }

        /**
         * Public so traverse, which runs outside this task, can reach the protected
         * publishProgress.
         */
        public void doProgress(String value, String path, String updateType, String position) {
            publishProgress(value, path, updateType, position);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after saving: redraws the list, re-filters it with the trimmed
            // query, shows the total when there is no query, and re-enables refresh through the
            // menu.
            GlobalClass.itemListViewAdaptor.notifyDataSetChanged();

            // search
            if (!GlobalClass.search.trim().equals("")) {
                search(GlobalClass.search.trim());
            }

            if (GlobalClass.search.equals(""))
                actionBar.setTitle(GlobalClass.itemListViewAdaptor.getCount() + " Total files");

            GlobalClass.searching = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                invalidateOptionsMenu();
            }

        }

        /**
         * values[3] is the entry's position for "search" and "preferences" and the saved index for
         * "Saving data"; messages with only three values use types that never read it. The later
         * types are matched with contains, and "update search" reaches its own branch only because
         * it fails the exact "update" test and the earlier contains tests.
         */
        @Override
        protected void onProgressUpdate(String... values) {

            // values[0] = name to be added
            // values[1] = path of the item, default is ""
            // values[2] = update type, e.g. "update", "search", "preferences"

            if (values[2].equals("search")) {
                GlobalClass.itemListViewAdaptor.addValue(values[0], values[1], values[3], "");
                GlobalClass.itemListViewAdaptor.notifyDataSetChanged();

                if (GlobalClass.search.equals(""))
                    actionBar.setTitle("Indexing... " + GlobalClass.itemListViewAdaptor.getCount() + " total files");
            } else if (values[2].equals("preferences")) {
                GlobalClass.itemListViewAdaptor.addValue(values[0], values[1], values[3], "");
                GlobalClass.itemListViewAdaptor.notifyDataSetChanged();

                if (GlobalClass.search.equals(""))
                    actionBar.setTitle("Loading list...");
            } else if (values[2].equals("sort")) {

                // Both adapters are sorted because during a rescan they are different objects.
                tempViewAdaptor.sortList();
                GlobalClass.itemListViewAdaptor.sortList();

                GlobalClass.itemListViewAdaptor.notifyDataSetChanged();
                // the list shows the new adapter, filtered if there is search text
                search(GlobalClass.search);

                if (GlobalClass.search.equals(""))
                    actionBar.setTitle("Sorting list");
            } else if (values[2].equals("update")) {
                GlobalClass.progressBar.setVisibility(View.INVISIBLE);
            } else if (values[2].contains("update by traversing background")) {
                GlobalClass.progressBar.setProgress(progress);
                actionBar.setTitle("Updating file list");
            } else if (values[2].contains("update progress")) {
                GlobalClass.progressBar.setProgress(progress);
            } else if (values[2].contains("Saving data")) {
                // Maps the save index onto 90 to 100: index 500 of 1000 gives 50, then 90 + 50 /
                // 10 = 95.
                int cur = Integer.parseInt(values[3]);
                int total = GlobalClass.itemListViewAdaptor.getCount();
                if (total <= 0) {
                    total = 1;
                }

                int progress = (cur * 100) / total;
                progress = 90 + (progress / 10);
                GlobalClass.progressBar.setProgress(progress);

                if (GlobalClass.search.equals(""))
                    actionBar.setTitle("Saving file list");
            } else if (values[2].contains("update search")) {
                // update the search after adding new list

                // search the text
                if (!GlobalClass.search.trim().equals("")) {
                    search(GlobalClass.search.trim());
                }

                if (GlobalClass.search.equals(""))
                    actionBar.setTitle(GlobalClass.itemListViewAdaptor.getCount() + " Total files");

            } else {
                // Any other type string is shown as the title as it is.
                actionBar.setTitle(values[2]);
            }
        }
    }

}
