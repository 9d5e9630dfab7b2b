/*
 * Lazily created single shared instance that picks a directory for files. setContext must be
 * called before getExternalStorageDirectory.
 */
package com.selnevia.crma.util;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class FileHelper {
    private static FileHelper single_instance = null;

    private Context context;
    private FileHelper() {
    }

    public static FileHelper getInstance() {
        if (single_instance == null)
            single_instance = new FileHelper();
        return single_instance;
    }
    public void setContext(Context context) {
        this.context = context;
    }
    public File getExternalStorageDirectory(String option) {
        // On Android 11 and later it returns the app-specific external directory for the given
        // type; otherwise it returns the app's internal files directory.
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // for scoped storage
            return context.getExternalFilesDir(option);
        }
        else {
            return context.getFilesDir();
        }
    }
}
