package com.selnevia.crma.location.utils.base;

import android.content.SharedPreferences;

/**
 * Writes a SharedPreferences editor's changes to storage.
 */
public abstract class SharedPreferenceSaver {

    /**
     * @param editor      the editor holding the changes
     * @param synchronous true to write before returning (commit), false to write in the background (apply)
     */
    public abstract void savePreferences(SharedPreferences.Editor editor, boolean synchronous);
}
