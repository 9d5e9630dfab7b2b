package com.selnevia.crma.util;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import okhttp3.OkHttpClient;

/**
 * The application: gives the shared helpers their context before any screen or service runs, and
 * holds the signed-in HTTP client.
 */
public class CodeRED extends Application {
    /**
     * Set in onCreate, so it is null only before the application has been created.
     */
    private static CodeRED instance;

    /**
     * Null while signed out or during a sign-in attempt; LoginFragment sets it only after a
     * successful login.
     */
    public OkHttpClient okClient;

    public static CodeRED getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        RetrofitAdapter.context = this;
        FileHelper.getInstance().setContext(this);
    }

    public void setOkClient(OkHttpClient okClient) {
        this.okClient = okClient;
    }

    /**
     * Records an analytics event; the log is its only sink here.
     */
    public static void sendEvent(Context context, String category, String action, String label, long value, String screen) {
        Log.i("CodeRED", screen + ": " + category + "/" + action + "/" + label + " = " + value);
    }
}
