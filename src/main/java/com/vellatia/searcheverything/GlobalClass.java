/*
 * Keeps app-wide mutable state in static fields that every caller shares: search status, UI
 * handles, display preferences, and two lookup caches keyed by file path. Sizes are stored as
 * path/size string pairs. getSize returns a stored size, or records and returns a "..."
 * placeholder that addEditSizes can later overwrite. The image cache holds path/bitmap pairs
 * written by addImage and read by getImage. The extension helpers take the lowercased text after
 * the last dot, either to decode a preview bitmap for png/jpg files or to pick an icon drawable
 * from the ext table, which needs context set first.
 */
package com.vellatia.searcheverything;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GlobalClass extends Application {

    /**
     * Must be assigned before getDrawableFromExt runs, because that method resolves resources
     * through it.
     */
    public static Context context = null;

    public static int resultCount = 0;

    public static ListViewArrayAdapter itemListViewAdaptor = null;

    public static boolean searching = false;

    public static ListView lv = null;

    public static ProgressBar progressBar = null;

    public static boolean firstRun = true;

    public static boolean refresh = false;

    public static String search = "";


    public static boolean prefFolder;
    public static boolean prefBold;
    public static boolean prefHidden;
    public static boolean prefFullName;
    public static boolean prefFullPath;
    public static boolean prefApp;
    public static boolean prefThumbnail;

    static {
        prefFolder = true;
        prefBold = true;
        prefHidden = true;
        prefFullName = true;
        prefFullPath = true;
        prefApp = false;
        prefThumbnail = false;
    }

    //holds a global list of sizes
    static List<String[]> size = new ArrayList<String[]>();

    static List<image> images = new ArrayList<image>();

    //icons mapped to the file extensions they stand for
    static List<icon> ext = new ArrayList<icon>();

    /**
     * Pairs a drawable resource id with the extensions that map to it.
     */
    private class icon {
        int d;


        String[] ext = null;

        public icon(int d, String[] e) {
            this.d = d;
            this.ext = e;
        }
    }

    private static class image {
        Bitmap b = null;
        String path = null;

        public image(String path, Bitmap b) {
            this.b = b;
            this.path = path;
        }

    }

    /**
     * Works as an upsert: a path that already has an entry gets its size replaced, otherwise a new
     * {path, size} pair is appended, so a path added only through here keeps a single entry.
     */
    public static void addEditSizes(String filePath, String size1) {
        if (ifExistsSize(filePath)) {
            EditSize(filePath, size1);
        } else {
            String[] temp = new String[2];
            temp[0] = filePath;
            temp[1] = size1;
            size.add(temp);
        }
    }

    public static String getSize(String filePath) {

        // Scans the pairs in order, and the first pair whose path matches supplies the size. An
        // exception during the scan falls through to the placeholder.
        try {
            Iterator<String[]> i = size.iterator();
            while (i.hasNext()) {
                String[] s = i.next();
                if (s[0].equals(filePath)) {
                    return s[1];
                }
            }
        } catch (Exception e) {
        }

        //unknown path: store a placeholder size
        addEditSizes(filePath, "...");

        return "...";
    }

    /**
     * Overwrites the size of every pair with this path, not just the first one.
     */
    private static void EditSize(String filePath, String size1) {
            try {
                Iterator<String[]> i = size.iterator();
                while (i.hasNext()) {
                    String[] s = i.next();
                    if (s[0].equals(filePath)) {
                        s[1] = size1;
                    }
                }
            } catch (Exception e) {
            }
        }


    private static Boolean ifExistsSize(String filePath) {
        try {
            Iterator<String[]> i = size.iterator();
            while (i.hasNext()) {
                String[] s = i.next();
                if (s[0].equals(filePath)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static Bitmap getBitmapFromExt(String name) {
        // Splitting on a literal dot and keeping the last piece gives the extension:
        // "/a/b.Photo.JPG" yields "jpg". A name without a dot yields the whole lowercased name.
        String[] t = name.toLowerCase().split("\\.");
        String end = t[t.length - 1];
        Bitmap d = null;


        if (end.equals("png") || end.equals("jpg")) {
            File imgFile = new  File(name);
            if(imgFile.exists()){
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes at half the width and half the height, so 4000x3000
                // becomes 2000x1500.
                options.inSampleSize = 2;
                d = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
            }
            return d;
        }
        return d;
    }

    //gets the icons drawable from the extension
    public static Drawable getDrawableFromExt(String name) {
        String[] t = name.toLowerCase().split("\\.");
        String end = t[t.length - 1];
        Drawable d = null;

        // Stops at the first icon whose list contains the extension, so later entries for the same
        // extension never win.
        for (icon i : ext) {
            for (int j = 0; j < i.ext.length; j++) {
                if (end.equals(i.ext[j]))
                    d = context.getResources().getDrawable(i.d);
                if (d != null)
                    break;
            }
            if (d != null) break;
        }

        // An extension with no match falls back to the generic ext_ icon.
        if (d == null) d = context.getResources().getDrawable(R.mipmap.ext_);

        return d;
    }

    public static void addImage(String path, Bitmap b) {
        image i = new image(path, b);
        images.add(i);
    }

    /**
     * Returns the first cached bitmap for the path, or null if none was added.
     */
    public static Bitmap getImage(String path) {
        for(image i : images) {
            if(i.path.equals(path)) return i.b;
        }

        return null;
    }

    public Boolean imageExists(String path) {
        for(image i : images) {
            if(i.path.equals(path)) return true;
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
