/*
 * Runs on the IntentService worker thread and asks Firebase for the push token. The token arrives
 * in a listener. On success the listener writes the token to the shared preference file, then asks
 * DeviceInfo to send the device to the service without a location.
 */
package com.selnevia.crma;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Obtains the push token, stores it under DeviceInfo.PROPERTY_REG_ID and sends the device, with
 * its new token, to the service.
 */
@SuppressWarnings("deprecation")
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getToken is asynchronous, so onHandleIntent returns before this listener runs.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.e("RegistrationIntentService", "No push token", task.getException());
                return;
            }
            // commit writes synchronously, so the token is on disk before the device update below
            // starts.
            getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE).edit()
                    .putString(DeviceInfo.PROPERTY_REG_ID, task.getResult()).commit();
            // No location is passed; only the device data and its token are sent.
            new DeviceInfo(this).updateLocation(this, null, true);
        });
    }
}
