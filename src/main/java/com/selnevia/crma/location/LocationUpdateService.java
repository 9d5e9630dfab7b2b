/*
 * On each start command, picks the newest last-known location among the enabled providers, or null
 * without location permission. That location goes to DeviceInfo.updateLocation. A local broadcast
 * receiver is registered in onCreate and unregistered in onDestroy, and it stops the service when
 * the update-done broadcast arrives. The service cannot be bound.
 */
package com.selnevia.crma.location;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selnevia.crma.DeviceInfo;

/**
 * Reports the device's latest known location to the service through DeviceInfo.updateLocation,
 * and stops when DeviceInfo broadcasts that the report is done.
 */
public class LocationUpdateService extends Service {
    /**
     * The action a sender must use with LocalBroadcastManager, which delivers only within this
     * process.
     */
    public static final String LOCATION_UPDATED_BROADCAST_KEY = "LOCATION_UPDATED_BROADCAST_KEY";

    private final BroadcastReceiver mUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("EndlessService", "Location: update done, stopping");
            // stopSelf() without a start id stops the service even if further start commands came
            // in after the one that finished.
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here, because onCreate runs before the first onStartCommand, so the done
        // broadcast cannot arrive before the receiver exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdatedReceiver, new IntentFilter(LOCATION_UPDATED_BROADCAST_KEY));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread. The location may be null.
        new DeviceInfo(this).updateLocation(this, getLastLocation(), false);
        // If the process is killed, the service is not restarted until someone starts it again.
        return START_NOT_STICKY;
    }

    private Location getLastLocation() {
        // Either fine or coarse permission is enough; only when both are missing is null returned.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists only enabled providers, so a disabled provider's stale fix is
        // never used.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Chooses by fix time only, not accuracy. A network fix taken after a GPS fix wins,
            // and on equal times the provider seen first is kept.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdatedReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
