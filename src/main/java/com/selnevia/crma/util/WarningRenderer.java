package com.selnevia.crma.util;

import android.app.Activity;

import com.selnevia.crma.adapters.ClusteredWarningsListAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;

/**
 * Draws each warning as a marker with its phenomena icon, title and message.
 */
public class WarningRenderer extends DefaultClusterRenderer<WarningModel.Warning> {

    /**
     * Holds the icon per phenomena code, the same one the cluster list shows.
     */
    private final ClusteredWarningsListAdapter iconMapping;

    /**
     * The adapter is built only for its icon lookup and gets the same warnings, so each phenomena
     * code maps to the icon the cluster list shows.
     */
    public WarningRenderer(GoogleMap map, ClusterManager<WarningModel.Warning> clusterManager, Activity activity,
                           ArrayList<WarningModel.Warning> warnings) {
        super(activity, map, clusterManager);
        iconMapping = new ClusteredWarningsListAdapter(activity, warnings);
    }

    @Override
    protected void onBeforeClusterItemRendered(WarningModel.Warning warning, MarkerOptions markerOptions) {
        // Runs before each single-warning marker is added. The icon comes from a drawable resource
        // id looked up by phenomena code. Clusters keep the default drawing.
        markerOptions.icon(BitmapDescriptorFactory.fromResource(iconMapping.getImage(warning.phenomena)))
                .title(warning.getTitle())
                .snippet(warning.getSnippet());
    }
}
