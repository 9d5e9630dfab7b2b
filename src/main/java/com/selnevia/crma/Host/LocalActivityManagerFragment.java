/*
 * Creates a LocalActivityManager in onCreate and restores its state from a nested bundle. Every
 * later lifecycle callback is then forwarded to that manager, which stays null until onCreate has
 * run.
 */
package com.selnevia.crma.Host;

import android.app.LocalActivityManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A Fragment that owns a LocalActivityManager and hands it its own lifecycle, so the activities it
 * hosts are resumed, paused and destroyed with it.
 */
@SuppressWarnings("deprecation")
public class LocalActivityManagerFragment extends Fragment
{
	private static final String KEY_STATE_BUNDLE = "localActivityManagerState";

	private LocalActivityManager mLocalActivityManager;

	public LocalActivityManager getLocalActivityManager()
	{
		return mLocalActivityManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// On first creation there is no saved bundle, so the manager starts with null state.
		Bundle state = savedInstanceState != null ? savedInstanceState.getBundle(KEY_STATE_BUNDLE) : null;
		// The true flag is LocalActivityManager's single mode, in which only one hosted activity
		// is resumed at a time.
		mLocalActivityManager = new LocalActivityManager(getActivity(), true);
		mLocalActivityManager.dispatchCreate(state);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under its own key, so it is restored in onCreate above.
		outState.putBundle(KEY_STATE_BUNDLE, mLocalActivityManager.saveInstanceState());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mLocalActivityManager.dispatchResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Passes whether the host activity is finishing, so the hosted activities can tell a final
		// pause from a temporary one.
		mLocalActivityManager.dispatchPause(getActivity().isFinishing());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		mLocalActivityManager.dispatchStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mLocalActivityManager.dispatchDestroy(getActivity().isFinishing());
	}
}
