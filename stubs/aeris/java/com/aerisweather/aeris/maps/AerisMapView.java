// Stand-in for the radar SDK's map view (the SDK is served by no registry)
package com.aerisweather.aeris.maps;

import android.content.Context;
import android.util.AttributeSet;

import com.aerisweather.aeris.tiles.AerisAmp;
import com.aerisweather.aeris.tiles.AerisAmpLayer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import java.util.ArrayList;

/**
 * Google MapView (getMapAsync hands over its GoogleMap) showing the active layers of the AerisAmp
 * added to it, and whether its layer animation button is shown (the animation itself is not).
 */
public class AerisMapView extends MapView {

    private AerisAmp aerisAmp;
    private boolean animationButtonShown = true;

    public AerisMapView(Context context) {
        super(context);
    }

    public AerisMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(GoogleMap googleMap) {
    }

    public void addLayer(AerisAmp aerisAmp) {
        this.aerisAmp = aerisAmp;
    }

    /** The layers shown on the map: the active ones of the added AerisAmp. */
    public ArrayList<AerisAmpLayer> getLayers() {
        return aerisAmp == null ? new ArrayList<AerisAmpLayer>() : aerisAmp.getActiveMapLayers();
    }

    public void hideAnimationButton() {
        animationButtonShown = false;
    }

    public boolean isAnimationButtonShown() {
        return animationButtonShown;
    }

    public void onPausePressed() {
    }

    public void displayAnimationStep(int step, int numSteps) {
    }

    public void onCameraMove() {
    }
}
