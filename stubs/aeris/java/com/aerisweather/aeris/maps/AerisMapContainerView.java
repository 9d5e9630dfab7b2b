// Stand-in for the radar SDK's map container view (the SDK is served by no registry)
package com.aerisweather.aeris.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame holding an AerisMapView: the one declared inside it in the layout, else one it adds.
 */
public class AerisMapContainerView extends FrameLayout {

    public AerisMapContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AerisMapView getAerisMapView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AerisMapView)
                return (AerisMapView) getChildAt(i);
        }
        AerisMapView mapView = new AerisMapView(getContext());
        addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return mapView;
    }
}
