// Stand-in for Google's map renderer behind SupportMapFragment (Play services supplies it at run time; it can't run here)
package shadows.maps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * getMapAsync hands every caller the fragment's one recording GoogleMap (see ShadowGoogleMap).
 */
@Implements(value = SupportMapFragment.class, isInAndroidSdk = false)
public class ShadowSupportMapFragment {

    private GoogleMap map;

    /**
     * No main-thread check here, unlike the real fragment, which throws when called off the main
     * thread.
     */
    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (map == null)
            map = ShadowGoogleMap.newMap();
        ShadowGoogleMap.handOver(map, callback);
    }
}
