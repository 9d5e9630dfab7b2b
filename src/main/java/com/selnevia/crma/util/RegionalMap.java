/*
 * Static helpers for the regional alert map screen. They frame the camera, turn the visible map
 * region into latitude and longitude limits, and draw or remove warning polygons for that region.
 * They also show the cluster and sign-in reminder dialogs, open the warning detail screen, and ask
 * for location and phone-state permissions. getShownMarkers produces the four-value array that
 * showPolygonsInView reads, and both selectClusterItem and showSelectedWarning end in
 * goToWarningDetails. Several methods cast the given Context to an Activity whose parent is a
 * MainActivity, so they must be called from an activity hosted that way; recycleStartTime is the
 * only mutable state and is shared by all callers.
 */
package com.selnevia.crma.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selnevia.crma.CodeOneConstants;
import com.selnevia.crma.ErrorManager;
import com.selnevia.crma.R;
import com.selnevia.crma.adapters.ClusteredWarningsListAdapter;
import com.selnevia.crma.ui.MainActivity;
import com.selnevia.crma.ui.RegionalMapActivityHoneycomb;
import com.selnevia.crma.ui.WarningDetailActivity;
import com.selnevia.crma.ui.fragments.LoginFragment;
import com.selnevia.crma.util.WarningModel.Warning;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class RegionalMap {
	/**
	 * Request codes passed with the permission requests made on the parent MainActivity, so that
	 * the location result (12) can be told apart from the phone-state result (15).
	 */
	private static final int REQUEST_CODE_LOCATION = 12;
	private static final int REQUEST_PHONE_STATE = 15;

	/**
	 * Replaces the current content with a new LoginFragment through the parent MainActivity.
	 * Context must be an Activity whose getParent() is a MainActivity, or the casts throw. When
	 * notLoggedInMessage is true, the not-logged-in error text is passed in the fragment's
	 * arguments. Login preferences are reset and the drawer is rebuilt with false before the
	 * fragment is switched in.
	 */
	public static void gotoLoginFragment(boolean notLoggedInMessage, Context context) {
		MainActivity parentActivity = (MainActivity) ((Activity) context).getParent();
		LoginFragment loginFragment = new LoginFragment();
		if(notLoggedInMessage) {
			Bundle args = new Bundle();
			args.putString("com.selnevia.NOT_LOGGED_IN_MESSAGE", context.getString(R.string.error_not_logged_in));
			loginFragment.setArguments(args);
		}
		parentActivity.resetLoginPrefs();
		parentActivity.setupNavigationDrawer(false);
		parentActivity.switchContent(loginFragment);
	}

	/** The time from which the alerts on the map are due to be recycled again. */
	private static long recycleStartTime;

	/***
	 * Checks to see if alerts on the map need to be recycled due to expiry timeout: at most once
	 * every two minutes
	 */
	public static boolean recycleAlerts() {
		// recycleStartTime starts at 0, so the first call returns true. Each true result moves the
		// next allowed time 120000 ms (two minutes) ahead, and calls in between return false.
		// Example: a true call at time T makes every call before T + 120000 return false.
		if (System.currentTimeMillis() < recycleStartTime)
			return false;
		recycleStartTime = Calendar.getInstance().getTimeInMillis() + 120000L;
		return true;
	}

	/**
	 * Centres on the user only when either location permission is granted and the map already has
	 * a fix, zooming to level 10. In every other case, including granted permission with no fix
	 * yet, it falls through to frame three fixed points with 50 px padding. A null map does
	 * nothing.
	 */
	public static void zoomToMyLocation(GoogleMap googleMap, Context context) {
		if(googleMap != null) {
			if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// setMyLocationEnabled throws SecurityException without a location permission,
				// which the check above rules out.
				googleMap.setMyLocationEnabled(true);
				if(googleMap.getMyLocation() != null) {
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
							googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude()), 10));
					return;
				}
			}

			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(50.698197, -127.770996));
			builder.include(new LatLng(44.80425, -66.423340));
			builder.include(new LatLng(24.121689, -81.749268));
			googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
		}
	}

	/***
	 * Determines what markers are show in a Map View given the LatLngBounds
	 * @param bounds visible region of the map
	 * @return {maxLatitude, minLatitude, maxLongitude, minLongitude}
	 */
	public static double[] getShownMarkers(LatLngBounds bounds) {
        // Orders each pair of corner values so the result does not depend on which corner holds
        // the larger number. Example: northeast (40, -70) and southwest (35, -80) give {40, 35,
        // -70, -80}. showPolygonsInView indexes this order as 0 to 3.
        double minLatitude = bounds.northeast.latitude < bounds.southwest.latitude ? bounds.northeast.latitude : bounds.southwest.latitude, 
        		maxLatitude = bounds.northeast.latitude < bounds.southwest.latitude ? bounds.southwest.latitude : bounds.northeast.latitude, 
        		minLongitude = bounds.northeast.longitude < bounds.southwest.longitude ? bounds.northeast.longitude : bounds.southwest.longitude, 
        		maxLongitude = bounds.northeast.longitude < bounds.southwest.longitude ? bounds.southwest.longitude : bounds.northeast.longitude;

        return new double[] {maxLatitude, minLatitude, maxLongitude, minLongitude};
	}

	/**
	 * Draws the polygon of each warning whose position lies inside latLongBounds, which must be in
	 * getShownMarkers order. It removes the polygon of each warning outside those bounds and
	 * stores the result in each Warning's polygon field, returning the same list. Null warnings
	 * and warnings with no position are skipped, so any polygon they hold stays on the map. A null
	 * list is returned as null.
	 */
	public static ArrayList<Warning> showPolygonsInView(double[] latLongBounds, ArrayList<Warning> warnings, GoogleMap googleMap, Context context) {
		if(warnings != null) {
			for(int i = 0; i < warnings.size(); i++) {
				if(warnings.get(i) != null && warnings.get(i).mPosition != null) {
					double warningLatitude = warnings.get(i).mPosition.latitude;
					double warningLongitude = warnings.get(i).mPosition.longitude;

					// All four tests are strict, so a warning lying exactly on an edge counts as
					// outside and loses its polygon. Example: bounds {40, 35, -70, -80} keep a
					// warning at (37, -75) but drop one at (40, -75).
					if(latLongBounds[0] > warningLatitude && warningLatitude > latLongBounds[1] && latLongBounds[2] > warningLongitude && warningLongitude > latLongBounds[3]) {
						// The style is set on the warning's own PolygonOptions object every time
						// it is in view, so those options must be non-null for each warning inside
						// the bounds.
						PolygonOptions polygonOptions = warnings.get(i).polygonOptions;
						polygonOptions.fillColor(ContextCompat.getColor(context, R.color.polygon_fill));
						polygonOptions.strokeColor(ContextCompat.getColor(context, R.color.polygon_line));
						polygonOptions.strokeWidth(3);
                        polygonOptions.zIndex(100);
						// A polygon is added only when the warning has none, so repeated calls do
						// not stack duplicate polygons for the same warning.
						if(warnings.get(i).polygon == null)
							warnings.get(i).polygon = googleMap.addPolygon(polygonOptions);
					} else {
						Polygon polygon = warnings.get(i).polygon;
						if(polygon != null) {
							polygon.remove();
							warnings.get(i).polygon = null;
						}
					}
				}
			}
		}
		return warnings;
	}

	/**
	 * Removes every drawn polygon except that of a warning whose marker is selected, and clears
	 * the field so showPolygonsInView can draw it again. The list and its elements must be
	 * non-null; the same list is returned.
	 */
	public static ArrayList<Warning> removeShownPolygons(ArrayList<Warning> preloadedWarnings) {
		for(int i = 0; i < preloadedWarnings.size(); i++) {
			Polygon polygon = preloadedWarnings.get(i).polygon;
			if(polygon != null && !preloadedWarnings.get(i).markerSelected) {
				polygon.remove();
				preloadedWarnings.get(i).polygon = null;
			}
		}
		return preloadedWarnings;
	}
	
	/**
	 * Shows the sign-in reminder only when the user has skipped login and the stored show counter
	 * is at least 5. After showing, the counter is reset to 0 and committed synchronously, so the
	 * next reminder needs the counter to reach 5 again. The sign-in button goes through
	 * gotoLoginFragment, so context must meet that method's Activity and parent requirements.
	 */
	public static void showSkipDialog(SharedPreferences preferences, Editor prefEditor, final Context context) {
		if(preferences.getBoolean(CodeOneConstants.SP_KEY_HAS_SKIPPED_LOGIN, false) 
				&& preferences.getInt(CodeOneConstants.SKIP_DIALOG_SHOW_COUNT, 0) >= 5) {
			Dialog dialog = new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.skip_dialog_title))
		    .setMessage(context.getString(R.string.skip_warning))
		    .setPositiveButton(context.getString(R.string.action_sign_in), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					gotoLoginFragment(false, context);
					dialog.dismiss();
				}
			})
		    .setNegativeButton(context.getString(R.string.later), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
	
			// The title and divider are found through dialog.findViewById, which needs the
			// dialog's content to exist, as it does after show().
			styleAlertDialog(dialog, context);
			
			prefEditor.putInt(CodeOneConstants.SKIP_DIALOG_SHOW_COUNT, 0);
			prefEditor.commit();
		}
	}

	/**
	 * Looks up the platform's title divider and title ids by name at run time and recolours them
	 * white and black. Whenever a view is not found, that step is skipped rather than failing.
	 */
	private static void styleAlertDialog(Dialog dialog, Context context) {
		int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		int titleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
		
		View divider = dialog.findViewById(dividerId);
		TextView title = dialog.findViewById(titleId);
		
		if(divider != null)
			divider.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
		if(title != null)
			title.setTextColor(ContextCompat.getColor(context, R.color.black));
	}

	/**
	 * Builds and shows an OK-only dialog listing every warning of the cluster, then returns the
	 * list view. selectClusterItem casts this list's adapter to ClusteredWarningsListAdapter, so
	 * the adapter set in createDialogList must stay of that type.
	 */
	public static ListView createClusterDialog(Cluster<Warning> cluster, Activity activity) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(activity.getString(R.string.multiple_alerts));
		dialog.setPositiveButton(activity.getString(R.string.action_ok),null);

		ListView warningsListView = createDialogList(cluster, activity);
		dialog.setView(warningsListView);

		AlertDialog alert = dialog.create();
		alert.show();
		
		styleAlertDialog(alert, activity);

		return warningsListView;
	}

	/**
	 * Copies the cluster items into a new ArrayList, which is the list type the adapter is given.
	 */
	static ListView createDialogList(Cluster<Warning> cluster, Activity activity) {
		ListView warningsListView = new ListView(activity);

		ArrayList<Warning> warnings = new ArrayList<Warning>();
		warnings.addAll(cluster.getItems());
		ListAdapter adapter = new ClusteredWarningsListAdapter(activity, warnings);
		warningsListView.setAdapter(adapter);

		return warningsListView;
	}

	/**
	 * Animates to the smallest bounds holding every item position, with 5 px padding.
	 * LatLngBounds.Builder.build throws IllegalStateException when nothing was included, so the
	 * cluster must hold at least one item.
	 */
	public static void focusOnCluster(Cluster<Warning> cluster, GoogleMap googleMap) {
		LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

		for (ClusterItem clusteredItem : cluster.getItems()){
			boundsBuilder.include(clusteredItem.getPosition());
		}
		googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 5));
	}
	
	/**
	 * Turns a row position in the cluster list into the index of the same warning in
	 * warningModel.data.warnings by matching markerId, then opens its details. Example: row 2
	 * whose markerId equals that of the model's warning at index 7 opens index 7. A null model,
	 * data or warnings list makes it return without doing anything.
	 */
	public static void selectClusterItem(ListView warningsListView, int position, WarningModel warningModel, Context context, boolean isHistory) {
		if(warningModel == null || warningModel.data == null || warningModel.data.warnings == null)
			return;
		
		Warning selectedWarning = ((ClusteredWarningsListAdapter)warningsListView.getAdapter()).getItem(position);
		
		for(int i = 0; i < warningModel.data.warnings.size(); i++) {
			if(warningModel.data.warnings.get(i).markerId == selectedWarning.markerId) {
				position = i;
				break;
			}
		}
		goToWarningDetails(position, context, isHistory, warningModel.data.warnings.get(position));
	}

	/**
	 * Returns a zoom level computed from the map's zoom range, using a different formula above 300
	 * warnings. Example: with max zoom 21 and min zoom 2, 301 warnings give (21 - 2) / 2.3 ≈ 8.26,
	 * while 300 give (21 + 2) / 4 = 5.75.
	 */
	public static float getShowPolygonZoom(ArrayList<Warning> warnings, GoogleMap googleMap){
		if(warnings.size() > 300) {
			return (float) ((googleMap.getMaxZoomLevel() - googleMap.getMinZoomLevel()) / 2.3);
		} else
			return (googleMap.getMaxZoomLevel() + googleMap.getMinZoomLevel()) / 4f;
	}
	
	/**
	 * Finds selectedWarning in the model with equals and opens its details at that index. A null
	 * model, data or list surfaces as the NullPointerException caught below: an error message is
	 * shown, and while shouldShow is false the connection is restarted with the subscribed topics.
	 * That path needs context to be a RegionalMapActivityHoneycomb.
	 */
	public static void showSelectedWarning(WarningModel warningModel, Warning selectedWarning, AtomicBoolean shouldShow, 
			Context context, boolean isHistory) {
		int selectedIndex = 0;
		try{
			for(int i = 0; i < warningModel.data.warnings.size(); i++) {
				if(warningModel.data.warnings.get(i).equals(selectedWarning)) {
					selectedIndex = i;
					break;
				}
			}
		}catch (NullPointerException e) {
			if(CodeOneConstants.DEVELOPER_MODE) e.printStackTrace();
			ErrorManager.showCustomMessageError(context, context.getString(R.string.error_general_title), 
					context.getString(R.string.error_loading_selected_warning), null);
			
			if(!shouldShow.get()) {
				String checkedTopics = getSubscribedWarnings(context);
				((RegionalMapActivityHoneycomb)context).initConnection(checkedTopics);
			}
			return;
		}
		
		goToWarningDetails(selectedIndex, context, isHistory, warningModel.data.warnings.get(selectedIndex));
	}

	/**
	 * Joins the non-empty topic strings stored under the keys in SP_KEYS_WARNIGS, then turns every
	 * '|' into ','. Example: stored values "a|b", null and "c" build "a|b", then "a|b,c", which is
	 * returned as "a,b,c". When nothing is stored, the result is the empty string.
	 */
	public static String getSubscribedWarnings(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);

		String checkedTopics = "";
		
		for(String sp_key_warning : CodeOneConstants.SP_KEYS_WARNIGS){
			String topic = preferences.getString(sp_key_warning, null);
			// A comma is added only between topics, so null or empty topics never leave an empty slot.
			if(!checkedTopics.equals("") && !TextUtils.isEmpty(topic))
				checkedTopics = checkedTopics + ",";
			if(null != topic && !TextUtils.isEmpty(topic)){
				checkedTopics += topic;
			}
		}
	
		return checkedTopics.replace('|', ',');
	}

	/**
	 * Starts WarningDetailActivity with three extras. type holds the ordinal of GENERAL or
	 * HISTORY, chosen by isHistory; position holds the index; and Warning holds the warning
	 * itself. putSerializable requires WarningModel.Warning to be Serializable.
	 */
	static void goToWarningDetails(int position, Context context, boolean isHistory, WarningModel.Warning selectedMarker){
		Intent intent = new Intent(context, WarningDetailActivity.class);
		if(!isHistory)
			intent.putExtra("type", CodeOneConstants.ResultType.GENERAL.ordinal());
		else
			intent.putExtra("type", CodeOneConstants.ResultType.HISTORY.ordinal());
		intent.putExtra("position", position);
		Bundle b =  new Bundle();
		b.putSerializable("Warning", selectedMarker);
		intent.putExtras(b);
		context.startActivity(intent);
	}
	
	/***
	 * 
	 * @return True if permission is already granted
	 */
	public static boolean checkLocationPermissions(Context context, boolean requestIfNeeded) {
		// Returns true only when both fine and coarse location are granted, which is stricter than
		// zoomToMyLocation, where either is enough. Otherwise it returns false. It asks only when
		// requestIfNeeded is true and no request is marked in progress. If the platform says a
		// rationale should be shown, it asks through an indefinite snackbar whose OK button sends
		// the request; otherwise it asks directly.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			// The shared asking flag is set before any request is shown, so later calls skip
			// asking while it stays set; this method never clears it.
			if(!CodeOneConstants.isAskingLocation()) {
				final Activity activity = (Activity) context;
				final MainActivity parentActivity = ((MainActivity)activity.getParent());

				if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) 
						|| ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {

					if(requestIfNeeded) {
						CodeOneConstants.setAskingLocation(true);
						Snackbar.make(activity.findViewById(android.R.id.content), context.getString(R.string.permission_location_request), Snackbar.LENGTH_INDEFINITE)
						.setAction(context.getString(R.string.action_ok), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The request is made on the parent MainActivity, so the result
								// with REQUEST_CODE_LOCATION arrives at that activity's
								// permission-result callback.
								ActivityCompat.requestPermissions(parentActivity,
										new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
										REQUEST_CODE_LOCATION);
							}
						}).show();
					}
				} else {
					// No explanation needed, we can request the permission.
					if(requestIfNeeded) {
						CodeOneConstants.setAskingLocation(true);
						ActivityCompat.requestPermissions(parentActivity,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
								REQUEST_CODE_LOCATION);
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * Returns true only when READ_PHONE_STATE is granted. Otherwise it starts a request through
	 * the parent MainActivity and returns false, using an indefinite snackbar when a rationale
	 * should be shown. Unlike checkLocationPermissions it keeps no in-progress flag, so every call
	 * made while the permission is not granted asks again.
	 */
	public static boolean checkPhoneStatePermission(final Context context) {
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			final Activity activity = (Activity) context;
			final MainActivity parentActivity = ((MainActivity)activity.getParent());
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
				Snackbar.make(activity.findViewById(android.R.id.content), context.getString(R.string.permission_phone_state_snackbar),
						Snackbar.LENGTH_INDEFINITE).setAction(context.getString(R.string.action_ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityCompat.requestPermissions(parentActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
					}
				}).show();
			} else {
				ActivityCompat.requestPermissions(parentActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
			}
		} else {
			return true;
		}
		return false;
	}
}
