/*
 * Embeds a whole activity inside a fragment. A subclass names the activity class and an optional
 * argument bundle, and onCreate caches that bundle. onCreateView then starts the activity through
 * the local activity manager and returns the activity window's decor view as the fragment's own
 * view.
 */
package com.selnevia.crma.Host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Host Fragment
 */
public abstract class ActivityHostFragment extends LocalActivityManagerFragment
{
	private static final String ACTIVITY_TAG = "hosted";
	/**
	 * Set in onCreate and copied into the launch intent's extras; stays null when getParameters
	 * returns null.
	 */
	private Bundle mBundle = null;

	/**
	 * Keeps the parameters to pass to the hosted activity
	 * @param savedInstanceState
	 */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	if (getParameters() != null) mBundle = getParameters();
    	super.onCreate(savedInstanceState);
    }
	
    /**
     * Invoked when Create View Called
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	Intent intent = new Intent(getActivity(), getActivityClass());
    	if (mBundle != null) intent.putExtras(mBundle);
        Window window = getLocalActivityManager().startActivity(ACTIVITY_TAG, intent);
        View decorView = window != null ? window.getDecorView() : null;
        if (decorView != null)
        {
	        // A view may have only one parent, so the decor view is detached from any earlier
	        // container before it is returned; adding a view that still has a parent throws.
	        if (decorView.getParent() != null)
	        {
	            ((ViewGroup)decorView.getParent()).removeView(decorView);
	        }

	        decorView.setVisibility(View.VISIBLE);
	        decorView.setFocusableInTouchMode(true);
	        if (decorView instanceof ViewGroup) {
	        	((ViewGroup) decorView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	        }
        }
        // Null when the manager gives back no window, which leaves the fragment without a view.
        return decorView;
    }

    /**
     * Invoked when Activity Result Called
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    }

    protected abstract Class<? extends Activity> getActivityClass();
    protected abstract Bundle getParameters();
}
