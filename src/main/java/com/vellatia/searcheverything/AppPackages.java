/*
 * Lists every package that the package manager reports as installed, pairing each one's loaded
 * label with its package name in a PInfo.
 */
package com.vellatia.searcheverything;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * The installed apps, each with its label and its package name.
 */
public class AppPackages {

    public class PInfo {
        public String appname = "";
        public String pname = "";
    }

    private final Context context;

    public AppPackages(Context context) {
        this.context = context;
    }

    public ArrayList<PInfo> getPackages() {
        PackageManager pm = context.getPackageManager();
        ArrayList<PInfo> apps = new ArrayList<PInfo>();
        // A flags value of 0 asks for no extra package details. Entries keep the order the manager
        // returns, and nothing is filtered or sorted here.
        for (PackageInfo p : pm.getInstalledPackages(0)) {
            PInfo app = new PInfo();
            app.appname = p.applicationInfo.loadLabel(pm).toString();
            app.pname = p.packageName;
            apps.add(app);
        }
        return apps;
    }
}
