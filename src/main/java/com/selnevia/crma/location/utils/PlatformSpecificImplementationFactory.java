package com.selnevia.crma.location.utils;

import android.content.Context;

import com.selnevia.crma.location.utils.base.SharedPreferenceSaver;

/**
 * Hands out the implementation of platform-dependent helpers for this device.
 */
public class PlatformSpecificImplementationFactory {

    /**
     * Every device gets the same saver. The context is unused, and each call returns a new
     * instance.
     */
    public static SharedPreferenceSaver getSharedPreferenceSaver(Context context) {
        return new ApplySharedPreferenceSaver();
    }
}
