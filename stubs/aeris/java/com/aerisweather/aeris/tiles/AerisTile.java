// Stand-in for the radar SDK's tile layer list (the SDK is served by no registry)
package com.aerisweather.aeris.tiles;

/**
 * Tile layers with their AMP code and name.
 */
public enum AerisTile {
    RADAR("radar", "Radar"),
    SAT_GLOBAL_INFRARED("satellite-infrared-color", "Global Infrared Satellite");

    private final String code;
    private final String name;

    AerisTile(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
