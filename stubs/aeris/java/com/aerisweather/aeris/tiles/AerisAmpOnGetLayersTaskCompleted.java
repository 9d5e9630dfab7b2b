// Stand-in for the radar SDK's layer-list callback (the SDK is served by no registry)
package com.aerisweather.aeris.tiles;

import com.aerisweather.aeris.model.AerisPermissions;

import java.util.ArrayList;

/**
 * Receives the layers an Aeris account may show.
 */
public interface AerisAmpOnGetLayersTaskCompleted {
    void onAerisAmpGetLayersTaskCompleted(ArrayList<AerisAmpLayer> aerisAmpLayers, AerisPermissions aerisPermissions);
}
