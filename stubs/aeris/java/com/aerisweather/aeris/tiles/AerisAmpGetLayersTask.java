// Stand-in for the radar SDK's layer-list loader (the SDK is served by no registry)
package com.aerisweather.aeris.tiles;

import android.os.AsyncTask;

import com.aerisweather.aeris.model.AerisPermissions;

import java.util.ArrayList;

/**
 * Loads in the background the layers the account may show (every AerisTile) and hands them to
 * the callback on the main thread.
 */
public class AerisAmpGetLayersTask extends AsyncTask<Void, Void, ArrayList<AerisAmpLayer>> {

    private final AerisAmpOnGetLayersTaskCompleted callback;

    public AerisAmpGetLayersTask(AerisAmpOnGetLayersTaskCompleted callback, AerisAmp aerisAmp) {
        this.callback = callback;
    }

    @Override
    protected ArrayList<AerisAmpLayer> doInBackground(Void... voids) {
        ArrayList<AerisAmpLayer> layers = new ArrayList<>();
        for (AerisTile tile : AerisTile.values())
            layers.add(new AerisAmpLayer(tile.getCode(), tile.getName(), 100));
        return layers;
    }

    @Override
    protected void onPostExecute(ArrayList<AerisAmpLayer> layers) {
        callback.onAerisAmpGetLayersTaskCompleted(layers, new AerisPermissions());
    }
}
