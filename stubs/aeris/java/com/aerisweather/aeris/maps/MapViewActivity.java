// Stand-in for the radar SDK's map activity base class (the SDK is served by no registry)
package com.aerisweather.aeris.maps;

import android.app.Activity;

/**
 * Base class of activities that show an AerisMapView.
 */
public abstract class MapViewActivity extends Activity {
}
