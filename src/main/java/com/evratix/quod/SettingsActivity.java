/*
 * Shows the settings screen, built when the activity is created from the preferences XML resource
 * by the framework's PreferenceActivity.
 */
package com.evratix.quod;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences that {@link BoardActivity} reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
