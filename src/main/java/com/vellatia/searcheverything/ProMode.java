/*
 * Decides paid status by asking the package manager whether this app and its separate key package
 * have matching signatures, and checks whether any given package is installed.
 */
package com.vellatia.searcheverything;

import android.content.Context;
import android.content.pm.PackageManager;

public class ProMode {

    public static boolean isInPaidMode(Context context) {
        String thisPkg = "com.example.searcheverything";
        String proPkg = "com.example.searcheverything.prokey";
        if (!isPackageInstalled(proPkg, context)) {
        }
        return context.getPackageManager().checkSignatures(thisPkg, proPkg) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * getPackageInfo throws when the package is unknown; any exception counts as not installed.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
