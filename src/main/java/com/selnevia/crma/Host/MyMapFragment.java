/*
 * Hosts one of two regional map activities, choosing the class from the platform level, a
 * load-history flag in the fragment arguments and the subscription state.
 */
package com.selnevia.crma.Host;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.selnevia.crma.AccountManager;
import com.selnevia.crma.CodeOneConstants;
import com.selnevia.crma.ui.RegionalMapActivityGingerbread;
import com.selnevia.crma.ui.RegionalMapActivityHoneycomb;

public class MyMapFragment extends ActivityHostFragment
{
    /**
     * Invoked when My Maps Fragment Activity Called
     */
    @Override
	protected Class<? extends Activity> getActivityClass()
    {
    	Bundle bundle = getParameters();
    	// Missing arguments count as not loading history.
    	boolean loadHistory = bundle != null ? bundle.getBoolean(CodeOneConstants.SP_KEY_LOAD_HISTORY) : false;
        // For example, SDK 15 or higher with loadHistory false and a valid or subscribed account
        // gives the Honeycomb class, while loadHistory true always gives the Gingerbread one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !loadHistory &&
                (AccountManager.SubscriptionManager.isSubscriptionValid(getActivity()) ||
                        AccountManager.SubscriptionManager.getSubscribed(getActivity())) ? RegionalMapActivityHoneycomb.class : RegionalMapActivityGingerbread.class;

    }

    /**
     * Invoked when Get Parameters function called
     */
    @Override
    protected Bundle getParameters(){
    	return getArguments();
    }
}
