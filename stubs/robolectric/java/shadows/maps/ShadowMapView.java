// Stand-in for Google's map renderer behind MapView (Play services supplies it at run time; it can't run here)
package shadows.maps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * getMapAsync hands every caller the view's one recording GoogleMap (see ShadowGoogleMap).
 */
@Implements(value = MapView.class, isInAndroidSdk = false)
public class ShadowMapView extends ShadowViewGroup {

    private GoogleMap map;

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        // Runs off the main thread too; MapView throws there.
        if (map == null)
            map = ShadowGoogleMap.newMap();
        ShadowGoogleMap.handOver(map, callback);
    }
}
