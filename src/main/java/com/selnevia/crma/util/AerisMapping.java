/*
 * Map view that extends AerisMapView and also holds an Activity reference set from outside. Its
 * init and animation-step overrides only pass their arguments to the parent.
 */
package com.selnevia.crma.util;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.aerisweather.aeris.maps.AerisMapView;
import com.google.android.gms.maps.GoogleMap;

public class AerisMapping extends AerisMapView {


    /**
     * Stays null until setActivity is called; nothing in this class reads it except the getter.
     */
    private Activity activity;

    public AerisMapping(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(GoogleMap googleMap) {
        super.init(googleMap);
    }

    @Override
    public void displayAnimationStep(int step, int numSteps) {
        super.displayAnimationStep(step, numSteps);
    }


    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

}
