/*
 * Supplies Google Maps info-window contents by inflating a balloon layout and copying the marker's
 * title and snippet into it.
 */
package com.selnevia.crma.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selnevia.crma.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window adapter showing a marker's title and snippet
 */
public class CustomMarkerItemAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Static, so every instance shares one inflater, and the latest constructor's context replaces
     * any earlier one.
     */
    private static LayoutInflater inflater = null;

    public CustomMarkerItemAdapter(Context c) {
        inflater = LayoutInflater.from(c);
    }

    @Override
    public View getInfoContents(final Marker marker) {
        View bubbleView = inflater.inflate(R.layout.balloon_overlay_example2, null);

        TextView titleText = bubbleView.findViewById(R.id.balloon_item_title);
        titleText.setText(marker.getTitle());

        TextView snippetText = bubbleView.findViewById(R.id.balloon_item_snippet);
        snippetText.setText(marker.getSnippet());

        return bubbleView;
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        // Returning null keeps the default window frame, and the map then asks getInfoContents for
        // the body.
        return null;
    }

}
