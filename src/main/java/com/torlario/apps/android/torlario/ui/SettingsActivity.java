package com.torlario.apps.android.torlario.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.torlario.apps.android.torlario.R;

/**
 * Shows the preferences of R.xml.settings, stored in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
