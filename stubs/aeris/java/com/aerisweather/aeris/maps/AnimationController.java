// Stand-in for the radar SDK's layer animation controller (the SDK is served by no registry)
package com.aerisweather.aeris.maps;

/**
 * Steps the layer animation of an AerisMapView; the stand-in shows no animation.
 */
public class AnimationController {

    public AnimationController(AerisMapView mapView) {
    }
}
