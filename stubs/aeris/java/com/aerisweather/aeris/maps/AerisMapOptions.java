// Stand-in for the radar SDK's map options (the SDK is served by no registry)
package com.aerisweather.aeris.maps;

import com.aerisweather.aeris.tiles.AerisAmp;

/**
 * Options of an AerisMapView: the AerisAmp whose layers it shows.
 */
public class AerisMapOptions {

    private AerisAmp aerisAmp;

    public AerisAmp getAerisAMP() {
        return aerisAmp;
    }

    public void setAerisAMP(AerisAmp aerisAmp) {
        this.aerisAmp = aerisAmp;
    }
}
