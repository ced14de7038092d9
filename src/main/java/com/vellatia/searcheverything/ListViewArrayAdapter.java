/*
 * Backs a list view whose rows are either file system entries or installed app packages; a row
 * whose path is not an existing file or directory is treated as a package name. A master adapter
 * kept in GlobalClass.itemListViewAdaptor holds every entry. search runs a background task that
 * copies matching rows into new adapters and installs them on GlobalClass.lv, and each copy
 * records its index in the master list so it can be deleted there. getView binds a row and starts
 * background tasks for folder sizes and thumbnails. Those tasks compare GlobalClass.resultCount
 * and the row's path text with the values they started with, and give up once either changes. Taps
 * and long presses open, share, delete, uninstall or describe the entry through intents and
 * dialogs.
 */
package com.vellatia.searcheverything;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Rows come from fileList rather than from the String values handed to the superclass, because
 * getCount and getView are overridden to read fileList.
 */
public class ListViewArrayAdapter extends ArrayAdapter<String> {


    static class ViewHolder {
        TextView Content;
        TextView title;
    }

    /**
     * Set by the search task to the result adapter it last put on GlobalClass.lv. When search is
     * called on the master adapter, this field points at a separate result adapter, not at this
     * one.
     */
    ListViewArrayAdapter filteredListViewAdaptor;
    String tag = "null";

    String title;
    /**
     * Entries shown by this adapter, in display order. getView, the click handlers and the search
     * task all index into it by list position.
     */
    List<FileObject> fileList;
    /**
     * The same object as context, cast once so the action bar and refresh can be reached.
     */
    MainActivity mainActivity;
    private final Context context;
    LayoutInflater inflater;

    /**
     * Orders entries by full path, ignoring case.
     */
    public class PathComparator implements Comparator<FileObject> {
        @Override
        public int compare(FileObject leftObject,
                           FileObject rightObject) {
            return leftObject.path.compareToIgnoreCase(rightObject.path);
        }
    }

    /**
     * Orders entries by file name, ignoring case; sortList uses it.
     */
    public class FileNameComparator implements Comparator<FileObject> {
        @Override
        public int compare(FileObject leftObject,
                           FileObject rightObject) {
            return leftObject.fileName.compareToIgnoreCase(rightObject.fileName);
        }
    }

    /**
     * One row. path holds either a file system path or a package name. mainlocation is the entry's
     * index in the master list when the row was copied there by a search, which passes
     * String.valueOf(i).
     */
    public class FileObject {
        public int mainlocation;
        public String fileName, path;
    }

    /**
     * context must be a MainActivity, otherwise the cast below throws ClassCastException. The
     * values list is handed to the superclass, but the list view reads fileList.
     */
    public ListViewArrayAdapter(Context context, ArrayList<String> values) {
        super(context, 0, values);
        fileList = new ArrayList<FileObject>();
        title = "";
        this.context = context;
        this.mainActivity = (MainActivity)context;
        inflater = mainActivity.getLayoutInflater();
    }

    @Override
    public int getViewTypeCount() {
        return 30;
    }

    /**
     * Swaps in a new empty list rather than emptying the old one, so any other holder of the old
     * list keeps its contents. It then clears the superclass values as well.
     */
    public void initializeStringsValues(){
        fileList = new ArrayList<FileObject>();
        clear();
        super.clear();
    }

    /**
     * Removes by index and throws IndexOutOfBoundsException when the index is out of range. It
     * does not notify the view, so callers must call notifyDataSetChanged themselves, as the
     * delete handler does.
     */
    public void removeValue(int position){
        if(position==0)
            Log.e("conract","one or more of data are 0");
        fileList.remove(position);
    }

    /**
     * position must be decimal integer text, because Integer.parseInt throws NumberFormatException
     * on anything else. dateModified is not stored.
     */
    public void addValue(String name,  String path, String position, String dateModified) {
        FileObject file = new FileObject();
        file.fileName = name;
        file.path = path;
        file.mainlocation = Integer.parseInt(position);
        fileList.add(file);
    }

    /**
     * Sorts fileList in place by name, ignoring case. An exception, such as one from a null
     * fileName, is caught and dropped, and the view is not notified here.
     */
    public void sortList(){
        try {
            Collections.sort(fileList, new FileNameComparator());

        }catch(Exception e){}
    }

    /**
     * Removes the row at index getCount()-1. On an empty list that index is -1, so the remove
     * throws.
     */
    public void removeLast(){
        removeValue(this.getCount()-1);
    }

    @Override
    public int getCount()
    {
        return fileList.size();
    }

    /**
     * The trimmed query goes into GlobalClass.search, which the delete handler later reads to
     * choose how to remove an entry. A blank query puts the master adapter back; any other query
     * starts a searchItems task.
     */
    public void search(String query){
        GlobalClass.search = query.trim();
        // Blank or all-whitespace input restores the full list and shows its total in the title,
        // without starting a task.
        if(query.trim().equals("")){
            GlobalClass.lv.setAdapter(GlobalClass.itemListViewAdaptor);
            GlobalClass.itemListViewAdaptor.notifyDataSetChanged();

            mainActivity.actionBar.setTitle(GlobalClass.itemListViewAdaptor.getCount() + " Total files");
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
           try {
               // On API 11 and up, AsyncTask.execute runs tasks one at a time. The thread pool
               // lets the search run beside the size and thumbnail tasks; if it refuses, the plain
               // execute is tried instead. The untrimmed query is passed on, which is harmless: "
               // cat" splits into "" and "cat", and every name contains "".
               new searchItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
           }catch(Exception e) {
               new searchItems().execute(query);
           }
        }else{
             new searchItems().execute(query);
        }
    }

    /**
     * Deletes depth first, so each directory is already empty when its own delete runs, since
     * File.delete does not remove a non-empty directory. Exceptions are swallowed, for example
     * when listFiles returns null for an unreadable directory. Callers check exists() afterwards
     * to learn whether it worked.
     */
    void DeleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child);

            fileOrDirectory.delete();
        }catch(Exception e){}
    }

    /**
     * Scans every installed application for an exact package name match and stops at the first
     * hit.
     */
    public boolean isPackageExists(String targetPackage){
        boolean found = false;
        PackageManager pm= context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(targetPackage)) {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView;

        // A recycled row is reused only if it carries the "item" tag, which this method sets on
        // every row it returns. Otherwise a new row is inflated.
        if(convertView!=null && convertView.getTag().equals("item")){
            rowView = convertView;
        }else
            rowView = inflater.inflate(R.layout.list_item_temp, parent, false);

        // For a package row the path is a package name, so this File does not exist and the code
        // below takes the package branch.
        File f = new File(fileList.get(position).path);
        TextView textName = (TextView) rowView.findViewById(R.id.textViewName);
        TextView textPath = (TextView) rowView.findViewById(R.id.textViewPath);
        TextView textSize = (TextView) rowView.findViewById(R.id.textViewSize);
        ImageView image = (ImageView) rowView.findViewById(R.id.imageViewThumbnail);
        textPath.setText(fileList.get(position).path);
        // a recycled row shows no size or picture of the entry it held before
        textSize.setText("");
        image.setImageDrawable(null);


        // Three cases follow: a directory, an existing file, and anything else, which is treated
        // as a package name.
        if (f.isDirectory()) {
            if (GlobalClass.prefThumbnail) {
                textName.setText(fileList.get(position).fileName);
            }
            // Directory names always end up with a trailing slash, whatever the thumbnail setting.
            textName.setText(fileList.get(position).fileName + "/");
            if (!GlobalClass.firstRun) {
                // GlobalClass.resultCount is passed as a snapshot, so the size task can tell when
                // a newer search or refresh has taken the row.
                setSize(f, textSize, textPath, GlobalClass.resultCount);
            }
        } else {
            if (f.exists()) {
                textName.setText(fileList.get(position).fileName);
                if (GlobalClass.prefThumbnail) {
                    // Only existing files get thumbnails, and they load asynchronously. Until then
                    // the row shows nothing, because the image was cleared above.
                    setImage(f, image, textPath, GlobalClass.resultCount);
                }
            } else {
                textName.setText(fileList.get(position).fileName);
                if (GlobalClass.prefThumbnail) {
                    try {
                        // Looks up the app icon using the path as a package name. If the package
                        // is not found, the image stays cleared.
                        image.setImageDrawable(context.getPackageManager().getApplicationIcon(fileList.get(position).path));
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            }
        }

        // The bold name style is applied first and then replaced by the plain style further down
        // when prefBold is off.
        textName.setTextAppearance(context, R.style.fileNameBold);
        textPath.setTextAppearance(context, R.style.filePath);

        // Unless the preference asks for full text, the path and the name are cut to one line
        // ending in an ellipsis.
        if(!(GlobalClass.prefFullPath)) {
            textPath.setEllipsize(TextUtils.TruncateAt.END);
            textPath.setMaxLines(1);
        }
        if(!(GlobalClass.prefFullName)) {
            textName.setEllipsize(TextUtils.TruncateAt.END);
            textName.setMaxLines(1);
        }
        if(!GlobalClass.prefBold){
            textName.setTextAppearance(context, R.style.fileName);
        }

        // New listeners are attached each time the row is bound, so on a recycled row they read
        // the current position. They look up fileList at tap time, not at bind time.
        LinearLayout clickLayout = (LinearLayout) rowView.findViewById(R.id.layoutItem);
        clickLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                File file = new File(fileList.get(position).path);
                if(file.isDirectory()) {
                    Uri uri = Uri.parse(file.getAbsolutePath());
                    // If one particular third-party file explorer is installed, the folder opens
                    // directly in its activity. Otherwise a chooser for ACTION_GET_CONTENT is
                    // shown, using the folder path as data.
                    if(isPackageExists("com.estrongs.android.pop")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        intent.setClassName("com.estrongs.android.pop", "com.estrongs.android.pop.view.FileExplorerActivity");
                        context.startActivity(intent);
                    }
                    else{
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setDataAndType(uri, "text/csv");
                    context.startActivity(Intent.createChooser(intent, "Open folder"));
                    }
                }else if(file.exists()){

                    // The MIME type comes from the extension and is null when the extension is
                    // unknown, so the intent then carries no type.
                    newIntent.setDataAndType(Uri.fromFile(file),
                                getMimeType(file.getAbsolutePath()));
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(newIntent);
                        } catch (ActivityNotFoundException e) {
                            // Thrown when no installed app handles this data and type.
                            Toast.makeText(context, "No application installed for this type of file", 4000).show();
                        }
                    }else{
                    // Entries that are not files hold a package name in their path
                    Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(fileList.get(position).path);
                    // getLaunchIntentForPackage returns null for a package that is not installed
                    // or has no launcher entry; the tap then does nothing.
                    if (null != LaunchIntent) {
                         context.startActivity(LaunchIntent);
                    }
                }
            }

        });

        // Returning true consumes the long press, so the click listener does not also fire.
        clickLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                Log.e("longClick",fileList.get(position).fileName+" | "+fileList.get(position).path);
                final File file = new File(fileList.get(position).path);
                // An existing path gets the file menu; anything else gets the package menu.
                if(file.exists()) {
                    // The order of these labels must match the case numbers in the switch below.
                    final CharSequence[] items = {"Open with Everything", "Share", "Delete", "Open containing folder", "Properties"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch(item){
                                case 0:
                                    Intent newIntent = new Intent(Intent.ACTION_VIEW);

                                        // The wildcard type asks for any viewer, not only those
                                        // registered for this file's MIME type.
                                        newIntent.setDataAndType(Uri.fromFile(file),
                                                "*/*");
                                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        context.startActivity(newIntent);
                                    break;
                                case 1: {
                                    Intent intent = new Intent(Intent.ACTION_SEND);

                                    // ACTION_SEND is refused for directories. Files are sent as an
                                    // EXTRA_STREAM file Uri with their MIME type.
                                    if(file.isDirectory()){
                                        Toast.makeText(context, "Cannot share folder", 4000).show();
                                    }else {
                                        intent.setDataAndType(
                                                Uri.parse(new File(fileList.get(position).path).toString()),
                                                getMimeType(file.getAbsolutePath()));

                                        intent.putExtra(Intent.EXTRA_STREAM,
                                                Uri.fromFile(new File(fileList.get(position).path)));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        try {
                                            context.startActivity(Intent.createChooser(intent, "Share via"));
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(context, "No application installed for this type of file", 4000).show();
                                        }
                                    }
                                    break;
                                }
                                case 2:

                                    // The confirmation text is HTML that Html.fromHtml renders.
                                    // For a directory, folderSize walks the whole tree on the
                                    // calling thread before the dialog appears.
                                    String type = "";
                                    String size = "";
                                    if(file.isDirectory()) {
                                        type = "Folder";
                                        size = "<b>Folder Size:</b> " + humanReadableByteCount(folderSize(file));

                                    }else{
                                        type = "File";
                                        size = "<b>File Size:</b> " + humanReadableByteCount(file.length());
                                    }
                                    String message = "";
                                    message += "<b>Name:</b> " + file.getName();
                                    message += "<br><b>Type:</b> " + type;
                                    message += "<br><b>File Path:</b> " + file.getPath();
                                    message += "<br>" + size;

                                    AlertDialog.Builder builderDelete = new AlertDialog.Builder(context);
                                    builderDelete.setTitle("Delete?");
                                    builderDelete.setMessage(Html.fromHtml(message));

                                    builderDelete.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User cancelled the dialog
                                        }
                                    });
                                    builderDelete.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The path is read again by position when Yes is
                                            // pressed, not when the menu was opened.
                                            File fileDelete = new File(fileList.get(position).path);
                                            DeleteRecursive(fileDelete);
                                            Boolean deleted = false;
                                            // Success is judged only by whether the path still
                                            // exists after the recursive delete.
                                            if (!fileDelete.exists())
                                                deleted = true;
                                            Log.e("delete", String.valueOf(deleted));
                                            if(deleted) {
                                                // With no active search, this adapter is the master
                                                // list, so position is also the master index. During
                                                // a search, mainlocation gives the master index and
                                                // the search is rerun to rebuild the results.
                                                // Example: result row 2 with mainlocation 57 removes
                                                // master entry 57, then the query runs again.
                                                if(GlobalClass.search.equals("")) {
                                                    GlobalClass.itemListViewAdaptor.removeValue(position);
                                                    GlobalClass.itemListViewAdaptor.notifyDataSetChanged();
                                                    // The title is set to the bare count, without the "
                                                    // Total files" suffix that search uses.
                                                    mainActivity.actionBar.setTitle(String.valueOf(GlobalClass.itemListViewAdaptor.getCount()));
                                                }else{
                                                    GlobalClass.itemListViewAdaptor.removeValue(fileList.get(position).mainlocation);
                                                    search(GlobalClass.search);
                                                }
                                                mainActivity.refresh();
                                                Toast.makeText(context, "file deleted", Toast.LENGTH_SHORT).show();
                                            }else{
                                                Toast.makeText(context, "unable to delete file", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    AlertDialog alertDialog = builderDelete.create();
                                    alertDialog.show();
                                    break;
                                case 3:

                                    // Opens the parent directory, choosing the explorer app or the
                                    // chooser in the same way as a folder tap.
                                    Uri uri = Uri.parse(file.getParent());
                                    if(isPackageExists("com.estrongs.android.pop")) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(uri);
                                        intent.setClassName("com.estrongs.android.pop", "com.estrongs.android.pop.view.FileExplorerActivity");
                                        context.startActivity(intent);
                                    }
                                    else{
                                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        intent.setDataAndType(uri, "text/csv");
                                        context.startActivity(Intent.createChooser(intent, "Open folder"));
                                    }

                                    break;
                                case 4:
                                    // lastModified gives milliseconds since the epoch;
                                    // toLocaleString formats it in the device locale.
                                    Date lastModDate = new Date(file.lastModified());

                                    String typeProper = "";
                                    String sizeProper = "";
                                    if(file.isDirectory()) {
                                        typeProper = "Folder";
                                        sizeProper = "<b>Folder Size:</b> " + humanReadableByteCount(folderSize(file));

                                    }else{
                                        typeProper = "File";
                                        sizeProper = "<b>File Size:</b> " + humanReadableByteCount(file.length());
                                    }
                                    // The same HTML layout as the delete dialog, extended with the
                                    // modification time, read and write permission and hidden
                                    // flag.
                                    String messageProper = "";
                                    messageProper+="<b>Name:</b> "+file.getName();
                                    messageProper+="<br><b>Type:</b> "+typeProper;
                                    messageProper+="<br><b>File Path:</b> "+file.getPath();
                                    messageProper+="<br>"+sizeProper;
                                    messageProper+="<br><b>Last Modified:</b> "+lastModDate.toLocaleString();
                                    messageProper+="<br><b>Can Read:</b> "+file.canRead();
                                    messageProper+="<br><b>Can Write:</b> "+file.canWrite();
                                    messageProper+="<br><b>Hidden:</b> "+file.isHidden();

                                    AlertDialog.Builder builderProperties = new AlertDialog.Builder(context);
                                    builderProperties.setTitle("Properties");
                                    builderProperties.setMessage(Html.fromHtml(messageProper));
                                    builderProperties.create().show();
                                    break;
                            }
                        }

                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }else {//The long click is on a package
                    // Package rows offer uninstall, the system app details screen, and the store
                    // page.
                    final CharSequence[] items = {"Uninstall", "App Info", "Page on Google Play"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            String packageName = fileList.get(position).path;
                            switch (item) {
                                case 0:
                                    try {
                                        // If ACTION_UNINSTALL_PACKAGE cannot be started, it falls
                                        // back to ACTION_DELETE with the same package: Uri.
                                        // startActivity returns at once, so refresh runs before
                                        // the user has confirmed the uninstall.
                                        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                                        intent.setData(Uri.parse("package:" + packageName));
                                        context.startActivity(intent);
                                    } catch (Exception e) {
                                        Intent intent = new Intent(Intent.ACTION_DELETE);
                                        intent.setData(Uri.parse("package:" + packageName));
                                        context.startActivity(intent);
                                    }
                                    mainActivity.refresh();
                                    break;
                                case 1:
                                    String SCHEME = "package";
                                    String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
                                    String APP_PKG_NAME_22 = "pkg";
                                    String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
                                    String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";

                                    Intent intentApp = new Intent();
                                    int apiLevel = Build.VERSION.SDK_INT;

                                /* above 2.3 you can use new Intent()
                                 * "android.settings.APPLICATION_DETAILS_SETTINGS" and uri.fromParts()
                                 * to view app details screen.
                                 * Note: use of service "android.settings.APPLICATION_DETAILS_SETTINGS" is
                                 * Api level 9 and above
                                 */
                                    if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
                                        // API 9 and up have a public settings action that takes a
                                        // package: Uri.
                                        intentApp.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri2 = Uri.fromParts(SCHEME, packageName, null);
                                        intentApp.setData(uri2);

                                    } else {
                                        /* below 2.3 app info view is found by
                                         * "com.android.settings.ApplicationPkgName and pkg"
                                         */
                                        final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22
                                                : APP_PKG_NAME_21);
                                        // Older releases open the settings details activity
                                        // directly. Froyo expects the package name under the "pkg"
                                        // extra; earlier versions expect the longer key.
                                        intentApp.setAction(Intent.ACTION_VIEW);
                                        intentApp.setClassName(APP_DETAILS_PACKAGE_NAME,
                                                APP_DETAILS_CLASS_NAME);
                                        intentApp.putExtra(appPkgName, packageName);
                                    }
                                    context.startActivity(intentApp);
                                    break;
                                case 2:
                                    try {
                                        // The market: scheme opens the store app. When nothing
                                        // handles it, the web page for the same id is opened
                                        // instead.
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));

                                    } catch (ActivityNotFoundException anfe) {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));

                                    }
                                    break;
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                return true;
            }
        });
        // The tag tells the next getView that this view may be recycled.
        rowView.setTag("item");
        return rowView;
    }

    /**
     * Adds up file lengths recursively; directories count only through their contents. An
     * exception at one level ends that level with what it has summed so far. A null listFiles
     * result, for instance, gives 0 for that directory.
     */
    public static long folderSize(File directory) {
        long length = 0;
        try {
            for (File file : directory.listFiles()) {
                if (file.isFile())
                    length += file.length();
                else
                    length += folderSize(file);
            }
        }catch(Exception e){}
        return length;
    }

    /**
     * Uses binary units. For 1536, exp = floor(ln 1536 / ln 1024) = 1, the prefix is 'K' and
     * 1536/1024 = 1.5, giving "1.5 KB". Anything under 1024, negatives included, is shown in plain
     * bytes. String.format uses the default locale, so the decimal mark may be a comma.
     */
    public static String humanReadableByteCount(long bytes) {
        int unit = 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
            char pre = ("KMGTPE").charAt(exp - 1);
            return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    private String getMimeType(String file) {

        // Takes the text after the last dot of the lowercased path. For "/sdcard/Photo.JPG" this
        // gives "jpg". A path with no dot yields the whole lowercased path, which matches no
        // extension, so MimeTypeMap returns null.
        String extension = file.toLowerCase().split("\\.")[file.toLowerCase().split("\\.").length-1];

        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getMimeTypeFromExtension(extension);
        }
        return null;
    }

    /**
     * countId is the resultCount snapshot that lets the task detect a newer search. If the thread
     * pool refuses the task, the exception is dropped and the row simply gets no size.
     */
    private void setSize(File f, TextView sizeView, TextView pathView, int countId){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            try {
                new setValues(f, sizeView,pathView, countId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch(Exception e){}
        }else{
            new setValues(f, sizeView,pathView, countId).execute();
        }
    }

    /**
     * Same pattern as setSize, for thumbnails.
     */
    private void setImage(File f, ImageView imgView, TextView pathView, int countId){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            try {
                new setImage(f, imgView,pathView, countId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch(Exception e){}
        }else{
            new setImage(f, imgView,pathView, countId).execute();
        }
    }

    /**
     * Filters the master list in the background. It treats any change in GlobalClass.resultCount
     * since onPreExecute as a sign that its results are stale, and then stops updating the UI.
     */
    private class searchItems extends AsyncTask <String, String, String>
    {
       /**
        * The first adapter is shown early, while matches are still being found. The buffer
        * collects every match and replaces the first adapter when the task ends.
        */
       ListViewArrayAdapter itemSearchListViewAdaptor, itemSearchListViewAdaptorBuffer;
       String filename;
       Boolean allTrue = false;
       int localCount = 0;
       int numResults = 0;
       int countShow = 0;
       Boolean running = false;
       @Override
       protected void onPreExecute()
       {
           itemSearchListViewAdaptor = new ListViewArrayAdapter(context, new ArrayList<String>());
           itemSearchListViewAdaptorBuffer = new ListViewArrayAdapter(context, new ArrayList<String>());
           localCount = GlobalClass.resultCount;
       }

       @Override
       protected String doInBackground(String... params)
       {
           // A name matches only if it contains every whitespace-separated word as a substring,
           // ignoring case and word order. For example, "jp ca" matches "cat.JPG".
           String query = params[0].toLowerCase();
           String[] words = query.split("\\s+");
           int numWords = words.length;
           int c = 0;
           int initialResult = 10;
           countShow = 0;
           running = true;
           // Reads the master list directly, from the background thread.
           for(int i = 0; i < GlobalClass.itemListViewAdaptor.getCount(); i++)
           {
              allTrue = false;
               filename = GlobalClass.itemListViewAdaptor.fileList.get(i).fileName;
               for(int n = 0; n < numWords; n++){
                   if(isCancelled()) {
                       return "";
                   }
                   if(filename.toLowerCase().contains(words[n])) {
                       allTrue = true;
                   }else {
                       allTrue = false;
                       break;
                   }
               }
               if(allTrue == true && localCount == GlobalClass.resultCount) {//If one of the words are not found in the name don't enter this if condition

                   c++;
                   // Matches 1 to 9 are stored silently in both adapters. Match 10 is published,
                   // and onProgressUpdate adds it to the display adapter and shows that adapter
                   // with 10 rows. With 25 matches, counts are published at 12, 15, 18, 21 and 24,
                   // and then onPostExecute shows all 25. With fewer than 10 matches, nothing is
                   // published before the end.
                   if (c < initialResult) {//if result is lower then the initial result don't send updates just stack it and add it when post execute
                       itemSearchListViewAdaptor.addValue(filename, GlobalClass.itemListViewAdaptor.fileList.get(i).path, String.valueOf(i), "");
                       itemSearchListViewAdaptorBuffer.addValue(filename, GlobalClass.itemListViewAdaptor.fileList.get(i).path, String.valueOf(i), "");
                   } else if (c == initialResult) {//create the list and do the first show of results
                       publishProgress(filename, GlobalClass.itemListViewAdaptor.fileList.get(i).path, String.valueOf(i), "");
                       itemSearchListViewAdaptorBuffer.addValue(filename, GlobalClass.itemListViewAdaptor.fileList.get(i).path, String.valueOf(i), "");
                   } else if (c > initialResult) {//continue stacking the results
                       // Only matches after the tenth reach here, so title updates come at
                       // multiples of 3, starting at 12.
                       if (c % 3 == 0) {//every 3 results update the count
                           countShow++;
                           publishProgress("", "", "", String.valueOf(c));
                       }

                       itemSearchListViewAdaptorBuffer.addValue(filename, GlobalClass.itemListViewAdaptor.fileList.get(i).path, String.valueOf(i), "");
                   }
               }

               // Stops scanning as soon as a newer search has begun.
               if(localCount != GlobalClass.resultCount){//If the search changed, stop here
                   break;
               }
           }
           // Late count updates check this flag and are ignored after the scan finishes.
           running = false;
           return "";
       }

        @Override
       protected void onPostExecute(String result)
       {
           // Keeps an older search from overwriting the adapter of a newer one.
           if(!isCancelled() && localCount == GlobalClass.resultCount) {//safety measure so an older search does not overwrite the adapter of the current one
               filteredListViewAdaptor = itemSearchListViewAdaptorBuffer;
               // The adapter is set only when it differs from the one already on the list.
               if(GlobalClass.lv.getAdapter() != filteredListViewAdaptor)
                   GlobalClass.lv.setAdapter(filteredListViewAdaptor);
               filteredListViewAdaptor.notifyDataSetChanged();

               numResults = filteredListViewAdaptor.getCount();
               // 0 and 1 both use the singular "Result".
               if(numResults <= 1)
                   mainActivity.actionBar.setTitle(numResults + " Result");
               else
                   mainActivity.actionBar.setTitle(numResults + " Results");
           }
       }

       @Override
       protected void onProgressUpdate(String... values)
       {
           if(localCount == GlobalClass.resultCount) {//check if the search query has been changed, if yes do not update anymore if no continue with the updates
               // The fourth value tells the two update kinds apart: non-empty means a count, empty
               // means a row to add.
               if (!values[3].equals("")){//if this update is for count number update
                   if(running)//Dont show any counts after task has stopped
                        mainActivity.actionBar.setTitle(values[3] + " Results");
               }else{//if this update is for a new result found in the current search
                   itemSearchListViewAdaptor.addValue(values[0], values[1], values[2], "");
                   filteredListViewAdaptor = itemSearchListViewAdaptor;
                   if (GlobalClass.lv.getAdapter() != filteredListViewAdaptor)
                        GlobalClass.lv.setAdapter(filteredListViewAdaptor);
                    filteredListViewAdaptor.notifyDataSetChanged();

                    // The title shows how many rows are visible so far, which is 10 at the moment
                    // this runs.
                    mainActivity.actionBar.setTitle(itemSearchListViewAdaptor.getCount() + " Results");
               }
           }
        }
    }

    /**
     * Shows a cached folder size at once, computes the real size in the background, caches it when
     * it differs, and then updates the row. It quits once the result counter changes or the row's
     * path text no longer matches this folder, which happens when the row has been recycled for
     * another entry.
     */
    private class setValues extends AsyncTask <String, String, String>
    {
        File f;
        String newSize = "", oldSize = "";
        TextView sizeView, pathView;
        int countId = 0;
        Boolean end = false;

        public setValues(File file, TextView sizeView, TextView pathView, int countId)
        {
            this.f = file;
            this.sizeView = sizeView;
            this.pathView = pathView;
            this.countId = countId;
        }

        /**
         * Once it is true, end stays true, so every later check and the final UI update are
         * skipped.
         */
        private Boolean cancelThis(){
            Boolean canCancel = false;
                if(countId != GlobalClass.resultCount || !pathView.getText().equals(f.getAbsolutePath())){
                    end = true;
                    canCancel = true;
                }
            return canCancel;
        }

        /**
         * Checks for cancellation before each entry and returns 0 at once. Because end stays set,
         * every outer level of the recursion also stops at its next entry.
         */
        private long folderSize(File directory) {
            long length = 0;
            if(end)//dont start if it has been reported that it wont end
                return 0;
            try {
                for (File file : directory.listFiles()) {
                    if(cancelThis()){//if the result number has changed, meaning that the search also changed
                        return 0;
                    }else if(file.isFile())
                        length += file.length();
                    else
                        length += folderSize(file);
                }
            }catch(Exception e){}
            return length;
        }

        @Override
        protected void onPreExecute()
        {
            // Puts the size cached in GlobalClass into the row right away, before the walk starts.
            if(!cancelThis()) {//if the counter is the same we can do the rest
                oldSize = GlobalClass.getSize(f.getAbsolutePath());
                sizeView.setText(oldSize);
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            if(!cancelThis()) {//if the counter is the same we can do the rest, before it checks if the path still correct
                newSize = humanReadableByteCount(folderSize(f));
                if (!cancelThis()) {
                    // The cache is written only when the computed size differs from the cached
                    // text.
                    if (!(oldSize.equals(newSize))) {
                        GlobalClass.addEditSizes(f.getAbsolutePath(), newSize);
                    }
                    if (!cancelThis()) {
                    }
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The view changes only when the walk finished without cancellation and the size
            // differs from the one already shown.
            if(!end)
                if(!(oldSize.equals(newSize))) {
                 sizeView.setText(newSize);
                }
        }
    }

    /**
     * Shows a cached thumbnail or an icon for the file extension. If nothing was cached, it waits
     * briefly, loads and shrinks the bitmap, caches it by path and shows it, quitting once the row
     * or the search changes.
     */
    private class setImage extends AsyncTask <String, String, String>
    {
        File f;
        ImageView imageView;
        int count = 0;
        Boolean end = false;
        TextView pathView;
        Bitmap image = null;
        public setImage(File file, ImageView imageView, TextView pathView, int count)
        {
            this.f = file;
            this.imageView = imageView;
            this.pathView = pathView;
            this.count = count;
        }

        /**
         * Uses the same sticky end flag and the same two conditions as in setValues.
         */
        private Boolean cancelThis(){
            Boolean canCancel = false;

            if(count != GlobalClass.resultCount || !pathView.getText().equals(f.getAbsolutePath())){
                end = true;
                canCancel = true;
            }
            return canCancel;
        }

        @Override
        protected void onPreExecute()
        {
            if(!cancelThis()) {//if the counter is the same we can do the rest
                // A cached bitmap is shown directly. Otherwise the extension icon fills in until a
                // thumbnail loads.
                image = GlobalClass.getImage(f.getAbsolutePath());
                if (image == null)//no cached image yet, show the icon for the extension
                    imageView.setImageDrawable(GlobalClass.getDrawableFromExt(f.getAbsolutePath()));
                else
                    imageView.setImageBitmap(image);
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Waits up to 49 steps of 10 ms, about half a second, and checks before each step. A
            // row scrolled away within that time never loads a bitmap.
            int i = 1;
            while (!cancelThis() && i < 50) {
                SystemClock.sleep(10);// wait briefly, stopping early if the row changed
                i++;
            }

            if(!cancelThis()) {//if the counter is the same we can do the rest
                if (image == null) {//only load the bitmap when nothing was cached
                    image = GlobalClass.getBitmapFromExt(f.getAbsolutePath());
                    if(!cancelThis()) {

                        if (image != null && !end) {
                            // Shrinks the bitmap so its longer side is 50 pixels, and caches it by
                            // absolute path so later binds show it from onPreExecute.
                            image = getResizedBitmap(image, 50);
                            GlobalClass.addImage(f.getAbsolutePath(), image);
                        }
                        if(!cancelThis()) {//The row might have changed while the other code was running
                            if (image != null && !end) {
                                // publishProgress sends the bitmap to onProgressUpdate, which runs
                                // on the UI thread.
                                publishProgress();
                            }
                        }
                    }
                }
            }
            return "";
        }

        /**
         * The longer side becomes maxSize and the other follows the ratio. For example, 200x100
         * with maxSize 50 gives 50x25, and 100x200 gives 25x50.
         */
        public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
            int widthImg = image.getWidth();
            int heightImg = image.getHeight();

            float bitmapRatio = (float) widthImg / heightImg;
            // A square image has a ratio of exactly 1 and takes the else branch, so 80x80 becomes
            // 50x50. The other side is truncated: 300x70 gives 50x11.
            if (bitmapRatio > 1) {
                widthImg = maxSize;
                heightImg = (int) (widthImg / bitmapRatio);
            } else {
                heightImg = maxSize;
                widthImg = (int) (heightImg * bitmapRatio);
            }
            return Bitmap.createScaledBitmap(image, widthImg, heightImg, true);
        }
        @Override
        protected void onPostExecute(String result)
        {
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
                // The bitmap is the one held in the field, loaded and resized in doInBackground.
                imageView.setImageBitmap(image);
        }
    }
}
