package com.vellatia.searcheverything;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The choices the scan reads from the default SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
