// Stand-in for the radar SDK's map layer (the SDK is served by no registry)
package com.aerisweather.aeris.tiles;

/**
 * One AMP layer: id (tile code) and name; the stand-in draws no tiles, so opacity is not kept.
 */
public class AerisAmpLayer {

    private final String layerId;
    private final String layerName;

    public AerisAmpLayer(String layerId, String layerName, int layerOpacity) {
        this.layerId = layerId;
        this.layerName = layerName;
    }

    public String getLayerId() {
        return layerId;
    }

    public String getLayerName() {
        return layerName;
    }
}
