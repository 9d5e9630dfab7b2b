// Stand-in for the platform's mock-location service behind LocationManager's test providers, which Robolectric leaves out
package shadows.location;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A test provider's location becomes that provider's location, as the platform's mock provider makes it.
 */
@Implements(LocationManager.class)
public class ShadowTestProviderLocationManager extends ShadowLocationManager {

    @RealObject
    private LocationManager realManager;

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        // No check that addTestProvider ran first, unlike the platform, which throws
        // IllegalArgumentException.
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        reflector(LocationManagerReflector.class, realManager).setTestProviderLocation(provider, location);
        simulateLocation(provider, location);
    }

    @ForType(LocationManager.class)
    interface LocationManagerReflector {
        @Direct
        void setTestProviderLocation(String provider, Location location);
    }
}
