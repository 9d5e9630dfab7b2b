/*
 * Registers a named test location provider with the system LocationManager when constructed, feeds
 * it fixes through pushLocation, and removes it in shutdown, so calls must follow that order.
 */
package com.selnevia.crma;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

public class MockLocationProvider {
    String providerName;
    Context ctx;

    public MockLocationProvider(String name, Context context) {
        this.providerName = name;
        this.ctx = context;
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // The flags declare no network, satellite or cell needs and no monetary cost, with
        // altitude off but speed and bearing on; low power and fine accuracy follow.
        lm.addTestProvider(providerName, false, false, false, false, false, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
        lm.setTestProviderEnabled(providerName, true);
    }

    public void pushLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location mockLocation = new Location(providerName);
        mockLocation.setLatitude(lat);
        mockLocation.setLongitude(lon);
        mockLocation.setAltitude(0);
        mockLocation.setTime(System.currentTimeMillis());
        // Locations lacking elapsed realtime are treated as incomplete and rejected by
        // setTestProviderLocation, so both clocks are stamped.
        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Accuracy is given in metres, so each fix claims a 5 m radius.
        mockLocation.setAccuracy(5);
        lm.setTestProviderLocation(providerName, mockLocation);
    }

    public void shutdown() {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // After removal, setTestProviderLocation rejects this name until a new instance registers
        // it again.
        lm.removeTestProvider(providerName);
    }
}
