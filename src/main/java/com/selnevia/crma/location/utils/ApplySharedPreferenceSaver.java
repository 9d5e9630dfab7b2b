package com.selnevia.crma.location.utils;

import android.content.SharedPreferences;

import com.selnevia.crma.location.utils.base.SharedPreferenceSaver;

/**
 * Saves with apply(), or with commit() when asked to write synchronously.
 */
public class ApplySharedPreferenceSaver extends SharedPreferenceSaver {

    @Override
    public void savePreferences(SharedPreferences.Editor editor, boolean synchronous) {
        if (synchronous) {
            editor.commit();
        } else {
            // apply() updates the in-memory values at once and writes to disk in the background.
            editor.apply();
        }
    }
}
