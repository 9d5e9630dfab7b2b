// Stand-in for the radar SDK's layer set (the SDK is served by no registry)
package com.aerisweather.aeris.tiles;

import java.util.ArrayList;

/**
 * The AMP layers active for an Aeris account; a layer is replaced by one with the same id.
 */
public class AerisAmp {

    private final ArrayList<AerisAmpLayer> activeLayers = new ArrayList<>();

    public AerisAmp(String clientId, String clientSecret) {
    }

    public void setLayer(AerisAmpLayer layer) {
        removeLayer(layer.getLayerId());
        activeLayers.add(layer);
    }

    public void removeLayer(String layerId) {
        activeLayers.removeIf(layer -> layer.getLayerId().equals(layerId));
    }

    /** A copy, so callers may remove layers while walking it. */
    public ArrayList<AerisAmpLayer> getActiveMapLayers() {
        return new ArrayList<>(activeLayers);
    }
}
