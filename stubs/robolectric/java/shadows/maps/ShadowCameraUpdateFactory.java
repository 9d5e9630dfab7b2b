// Stand-in for Google's map renderer behind CameraUpdateFactory (Play services supplies it at run time; it can't run here)
package shadows.maps;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Camera updates computed on the stand-in map's viewport (Web Mercator, 256 dp tiles).
 */
@Implements(value = CameraUpdateFactory.class, isInAndroidSdk = false)
public class ShadowCameraUpdateFactory {

    @Implementation
    protected static CameraUpdate newLatLng(LatLng target) {
        return ShadowCameraUpdate.of(camera -> new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
    }

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return ShadowCameraUpdate.of(camera -> new CameraPosition(target, ShadowGoogleMap.clampZoom(zoom), camera.tilt, camera.bearing));
    }

    /** Centers the bounds and takes the largest zoom at which they fit inside the padding. */
    @Implementation
    protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double west = ShadowGoogleMap.worldX(bounds.southwest.longitude);
        double east = ShadowGoogleMap.worldX(bounds.northeast.longitude);
        if (east < west)
            east += 1;
        double north = ShadowGoogleMap.worldY(bounds.northeast.latitude);
        double south = ShadowGoogleMap.worldY(bounds.southwest.latitude);
        // Uses the fixed WIDTH x HEIGHT viewport; the real map uses its laid-out size and throws
        // before layout.
        double zoom = Math.min(Math.log((ShadowGoogleMap.WIDTH - 2 * padding) / 256.0 / (east - west)),
                Math.log((ShadowGoogleMap.HEIGHT - 2 * padding) / 256.0 / (south - north))) / Math.log(2);
        LatLng center = ShadowGoogleMap.fromWorld((west + east) / 2, (north + south) / 2);
        return ShadowCameraUpdate.of(camera -> new CameraPosition(center, ShadowGoogleMap.clampZoom(zoom), camera.tilt, camera.bearing));
    }
}
