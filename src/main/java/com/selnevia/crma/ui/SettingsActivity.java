package com.selnevia.crma.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.selnevia.crma.R;

/**
 * The settings screen: writes the default preferences that the map and the push notifications read.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each preference's key here is the name other screens read its value by.
        addPreferencesFromResource(R.xml.preferences);
    }
}
