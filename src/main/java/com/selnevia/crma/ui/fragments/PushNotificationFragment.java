/*
 * Shows the alert categories a user can subscribe to as a list and lets them change which warning
 * codes are saved for each. onViewCreated reads the egg flag and subscription validity, opens the
 * shared preferences, may add a sign-in footer, and then builds the rows in setupAdapter from the
 * two maps PListClassesLoader returns. Selected codes are stored per category key as
 * pipe-delimited strings; the menu fills or clears them and then fires a request. prefs and
 * prefsEditor are shared by most methods and are first set in onViewCreated, so it must run before
 * the footer, the adapter or onEgg use them.
 */
package com.selnevia.crma.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.selnevia.crma.AccountManager;
import com.selnevia.crma.CodeOneConstants;
import com.selnevia.crma.R;
import com.selnevia.crma.adapters.SimplePushCategoriesListAdapter;
import com.selnevia.crma.location.utils.PlatformSpecificImplementationFactory;
import com.selnevia.crma.location.utils.base.SharedPreferenceSaver;
import com.selnevia.crma.ui.MainActivity;
import com.selnevia.crma.ui.PushNotificationsDetail;
import com.selnevia.crma.util.CodeRED;
import com.selnevia.crma.util.FireForgetRequests;
import com.selnevia.crma.util.PListClassesLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushNotificationFragment extends ListFragment {

	/**
	 * Sorts rows by ascending order: order 2 against order 5 gives -3, so the row with order 2
	 * comes first.
	 */
	private static Comparator<SavedSettingsPreference> COMPARATOR = new Comparator<SavedSettingsPreference>() {
		@Override
		public int compare(SavedSettingsPreference object1, SavedSettingsPreference object2) {
			return object1.order - object2.order;
		}
	};
	
	/**
	 * infoText and signInButton are assigned only when addFooter adds the footer; only that
	 * footer's listener reads them, so they are set whenever they are used.
	 */
	private TextView infoText;
	private Button signInButton;
	/**
	 * Read once in onViewCreated; it limits which categories setupAdapter lists and decides which
	 * request follows select-all.
	 */
	boolean validSubscription = false;
	
	private boolean DEVELOPER_MODE = CodeOneConstants.DEVELOPER_MODE;
	
	/**
	 * Holds the rows in sorted adapter order, so a clicked list position indexes straight into it.
	 */
	private ArrayList<SavedSettingsPreference> objectList;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Both flags must be read before setupAdapter, whose filter depends on them.
		loadEgg = AccountManager.isEasterEggEnabled(getActivity());
		validSubscription = AccountManager.SubscriptionManager.isSubscriptionValid(getActivity());
		
		prefs = getActivity().getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// The footer is added before the adapter is set, which older ListView versions require for
		// addFooterView.
		addFooter();
		setupAdapter();
		view.findViewById(R.id.push_settings_header).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEgg();
			}
		});
		// Without this call onCreateOptionsMenu is never invoked for this fragment.
		setHasOptionsMenu(true);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.push_settings, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.push_select_all) {
			setAllWarningsSelected();
			// Weather codes stay only with a valid subscription; unsubscribeWeather syncs itself.
			if (validSubscription) {
				FireForgetRequests.syncSettings(getActivity());
			} else {
				FireForgetRequests.unsubscribeWeather(getActivity());
			}
			return true;
		}
		// Clearing removes every stored code, so a sync follows whatever the subscription state
		// is.
		if (item.getItemId() == R.id.push_clear_all) {
			clearAllSelectedWarnings();
			FireForgetRequests.syncSettings(getActivity());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The footer appears only when login was skipped and the fragment was not opened in the
	 * push-details mode checked by checkForBundle.
	 */
	private void addFooter() {
		if (prefs.getBoolean(CodeOneConstants.SP_KEY_HAS_SKIPPED_LOGIN, false) && !checkForBundle()) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View footer = inflater.inflate(R.layout.listview_footer, null, true);
			signInButton = footer.findViewById(R.id.footer_sign_in_button);
			infoText = footer.findViewById(R.id.footer_text_info);
			
			signInButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					returnToSignIn();
				}
			});
			
			RelativeLayout topContent = footer.findViewById(R.id.topContent);
			topContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleSignInInfoVisibility();
				}
			});
			getListView().addFooterView(footer, null, true);
		}
	}
	
	/**
	 * The button's visibility alone decides the state; the info text is always switched together
	 * with it, so the two stay in step.
	 */
	private void handleSignInInfoVisibility() {
		if (signInButton.getVisibility() == View.VISIBLE) {
			signInButton.setVisibility(View.GONE);
			infoText.setVisibility(View.GONE);
			return;
		}
		signInButton.setVisibility(View.VISIBLE);
		infoText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * commit writes synchronously, so MainActivity starts with the login flag already cleared and
	 * the buy-subscription flag set; the host activity is then finished.
	 */
	private void returnToSignIn() {
		prefsEditor.putBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, false);
		prefsEditor.putBoolean(CodeOneConstants.SP_KEY_BUY_SUBSCRIPTION, true);
		prefsEditor.commit();
		startActivity(new Intent(getActivity(), MainActivity.class));
		getActivity().finish();
	}
	
	/**
	 * True only when the arguments carry PUSH_DETAILS_ACTIVITY with a value equal, ignoring case,
	 * to that constant; a missing bundle or value gives false.
	 */
	private boolean checkForBundle() {
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			String temp = bundle.getString(CodeOneConstants.PUSH_DETAILS_ACTIVITY);
			if (temp != null && temp.equalsIgnoreCase(CodeOneConstants.PUSH_DETAILS_ACTIVITY)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout holds the header and the list (android:id/list) that ListFragment uses.
		return inflater.inflate(R.layout.activity_push_notifications, container, false);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// In push-details mode the rows cannot be opened.
		if (checkForBundle()) return;
		
		if(objectList != null) {
			Intent intent = new Intent(getActivity(), PushNotificationsDetail.class);
			intent.putExtra("key", objectList.get(position).key);
			intent.putExtra("name", objectList.get(position).categoryName);
			intent.putExtra("map",  objectList.get(position).warnings);
			// The cast requires each row view's tag to be an Integer or null, or it throws
			// ClassCastException.
			intent.putExtra("icon",	(Integer)v.getTag());
			startActivity(intent);
		} else {
			Dialog dialog = new AlertDialog.Builder(getActivity())
			.setMessage(getString(R.string.error_general_message))
			.setTitle(getString(R.string.error_general_title))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.action_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							getActivity().finish();
						}
					}).show();
			
			// getIdentifier returns 0 for an unknown name; the null checks below skip recolouring
			// when the dialog has no such views.
			int dividerId = dialog.getContext().getResources()
					.getIdentifier("android:id/titleDivider", null, null);
			int titleId = dialog.getContext().getResources()
					.getIdentifier("android:id/alertTitle", null, null);
			View divider = dialog.findViewById(dividerId);
			TextView title = dialog.findViewById(titleId);
			if (divider != null)
				divider.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
			if (title != null)
				title.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Reassigned by setAllWarningsSelected and clearAllSelectedWarnings; prefsEditor is also
	 * replaced there.
	 */
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	
	/**
	 * One list row: key and order come from the category string, selectedCount is the number of
	 * codes stored under the key, and warnings is this row's own copy of the category's code map.
	 */
	public class SavedSettingsPreference implements Serializable {
		private static final long serialVersionUID = 1L;
		public HashMap<String,String> warnings;
		public int order;
		public int selectedCount;
		public String key;
		public String categoryName;
		public boolean enabled;
	}
	
	/**
	 * Index 0 of the loader result maps strings such as "severe|2" to display names, and index 1
	 * maps a key such as "severe" to its warnings map. Every category string must contain a pipe
	 * followed by an integer, or the split or parseInt below throws.
	 */
	public void setupAdapter() {
		List<Map<String,Object>> keyAndWarnings = PListClassesLoader.getCategories(getActivity());
		objectList = new ArrayList<SavedSettingsPreference>();
		for (String categoryString : keyAndWarnings.get(0).keySet()) {
			String[] contents = categoryString.split("\\|");
			// Without the egg, "paranormal" is skipped; without a valid subscription, every key
			// except "community" and "paranormal" is skipped. With both flags false, only a
			// "community|1" entry would survive.
			if ((!loadEgg && contents[0].equals("paranormal")) ||
					(!validSubscription && !contents[0].equals("community") && !contents[0].equals("paranormal"))) {
				continue;
			}
			if(DEVELOPER_MODE) Log.d("CodeOne Key:", categoryString);
			
			String categoryName = (String) keyAndWarnings.get(0).get(categoryString);
			// The map is copied below, so the removals made for the community row change only this
			// row's copy and not the map the loader returned.
			@SuppressWarnings("unchecked")
			HashMap<String, String> warningsMap = (HashMap<String, String>) keyAndWarnings.get(1).get(contents[0]);
			
			SavedSettingsPreference object = new SavedSettingsPreference();
			// Builds whose package name contains ".fl" drop "(Free)" from the name; the keys
			// handled below replace the name entirely with a localized string.
			if(MainActivity.PACKAGE_NAME != null && MainActivity.PACKAGE_NAME.contains(".fl")) {
				object.categoryName = categoryName.replace("(Free)", "");
			} else {
				object.categoryName = categoryName;
			}
			object.warnings = new HashMap<String, String>(warningsMap);
			object.key = contents[0].trim();
			object.selectedCount = getSelectedWarningCount(contents[0]);
			object.order = Integer.parseInt(contents[1]);
			// These two entries are the AMB and TEST codes that setAllWarningsSelected also adds
			// only when the egg is enabled.
			if(contents[0].equals("community") && !loadEgg) {
				object.warnings.remove("TEST|4");
				object.warnings.remove("AMB|3");
			}

			if(object.key.equals("community")) {
				object.categoryName = getString(R.string.codered_alerts);
			}
			
			if(object.key.equals("severe")) {
				object.categoryName = getString(R.string.severe_weather_warning);
			}
			
			if(object.key.equals("airvisibility")) {
				object.categoryName = getString(R.string.air_visibility_warning);
			}
			
			if(object.key.equals("cold")) {
				object.categoryName = getString(R.string.cold_warning);
			}
			
			if(object.key.equals("flood")) {
				object.categoryName = getString(R.string.flood_warning);
			}
			
			if(object.key.equals("heat")) {
				object.categoryName = getString(R.string.heat_warning);
			}
			
			if(object.key.equals("marine")) {
				object.categoryName = getString(R.string.marine_warning);
			}
			
			if(object.key.equals("wind")) {
				object.categoryName = getString(R.string.wind_warning);
			}
			
			objectList.add(object);
		}
		
		// A new adapter is built on every call, so onEgg can rebuild the list by calling this
		// again.
		Collections.sort(objectList, COMPARATOR);
		SimplePushCategoriesListAdapter adapter = new SimplePushCategoriesListAdapter(getActivity(), objectList);
		this.setListAdapter(adapter);

		adapter.notifyDataSetChanged();
		adapter.updateItems(objectList);
	}
	
	
	/**
	 * Set in onViewCreated, toggled by onEgg and re-read from preferences by
	 * setAllWarningsSelected.
	 */
	boolean loadEgg = false;
	/**
	 * eggTap counts the taps in the current sequence, and eggTime holds the time in milliseconds
	 * of the last tap.
	 */
	private int eggTap = 0;
	private long eggTime = 0;
	
	/**
	 * A tap continues the sequence only if it lands more than 500 ms and less than 2000 ms after
	 * the previous one; otherwise counting restarts at 1. Taps at 0, 1000, 2000, 3000 and 4000 ms
	 * reach 5, but a tap only 300 ms after the previous one resets the count to 1.
	 */
	public void onEgg() {
		long now = System.currentTimeMillis();
		if(now < eggTime + 2000 && now > eggTime + 500) {
			eggTap++;
			eggTime = now;
		} else {
			eggTap = 1;
			eggTime = now;
		}
		if(DEVELOPER_MODE) Log.d("EasterEgg", "PRESSED " + eggTap);
		// The fifth tap of a sequence toggles the egg; a longer sequence toggles it only once.
		if(eggTap == 5) {
			// The inverse of the current flag is committed and then read back, so loadEgg matches
			// what was actually stored.
			prefsEditor.putBoolean(CodeOneConstants.SP_KEY_EASTER_EGG, !(loadEgg));
			prefsEditor.commit();
			loadEgg = prefs.getBoolean(CodeOneConstants.SP_KEY_EASTER_EGG, false);
			
			// Disabling also sends the egg unsubscribe; rebuilding the list makes the paranormal
			// row and the two extra community codes appear or vanish.
			if(!loadEgg) {
				CodeRED.sendEvent(getActivity(), "PushSettings", "EasterEgg", "Disabled", 0, "PushSettings");
				FireForgetRequests.unsubscribeEgg(getActivity());
			} else {
				CodeRED.sendEvent(getActivity(), "PushSettings", "EasterEgg", "Enabled", 1, "PushSettings");
			}
			
			setupAdapter();
		}
	}
	
	/**
	 * Joins with "|" and no leading separator: an empty set gives "", and {"SV","TO"} gives
	 * "SV|TO" or "TO|SV", because HashSet order is unspecified.
	 */
	private static String createPipeDelimitedString(Set<String> stringSet) {
		String allChosenString = "";
		for (String value: stringSet) {
			if (!allChosenString.equals("")) {
				allChosenString += "|";
			}
			allChosenString += value;
		}
		return allChosenString;
	}

	/**
	 * Fetches prefs and the editor again and re-reads the egg flag, then writes the full code set
	 * for each key in SP_KEYS_WARNIGS that matches one of the eight categories below; any other
	 * key is left untouched. Every save uses the same editor, so each one also carries the earlier
	 * puts.
	 */
	public void setAllWarningsSelected() {
		SharedPreferenceSaver mySaver = PlatformSpecificImplementationFactory.getSharedPreferenceSaver(getActivity());
		
		prefs = getActivity().getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		loadEgg = prefs.getBoolean(CodeOneConstants.SP_KEY_EASTER_EGG, false);
		
		for (String sharedPreferencekey : CodeOneConstants.SP_KEYS_WARNIGS) {
			Set<String> newWarnings = new HashSet<String>();
			// ACIM, CRE and CRG are always selected; AMB and TEST are added only with the egg,
			// matching the codes setupAdapter removes without it.
			if(sharedPreferencekey.equals("community")) {
				newWarnings.add("CRG");
				newWarnings.add("CRE");
				newWarnings.add("ACIM");
				if(loadEgg) {
					newWarnings.add("AMB");
					newWarnings.add("TEST");
				}
				prefsEditor.putString(sharedPreferencekey, createPipeDelimitedString(newWarnings));
				mySaver.savePreferences(prefsEditor, false);	
			}
			
			if(sharedPreferencekey.equals("severe")) {
				newWarnings.add("SV");
				newWarnings.add("TO");
				newWarnings.add("FF");
					
				prefsEditor.putString(sharedPreferencekey, createPipeDelimitedString(newWarnings));
				mySaver.savePreferences(prefsEditor, false);	
			}
			
			if(sharedPreferencekey.equals("wind")) {
				newWarnings.add("EW");
				newWarnings.add("GL");
				newWarnings.add("HF");
				newWarnings.add("HI");
				newWarnings.add("HU");
				newWarnings.add("HW");
				newWarnings.add("LW");
				newWarnings.add("SR");
				newWarnings.add("TI");
				newWarnings.add("TR");
				newWarnings.add("TY");
				newWarnings.add("WI");
				newWarnings.add("BW");
					
				prefsEditor.putString(sharedPreferencekey, createPipeDelimitedString(newWarnings));
				mySaver.savePreferences(prefsEditor, false);	
			}
			
			if(sharedPreferencekey.equals("heat")) {
				newWarnings.add("EH");
				newWarnings.add("FW");
				newWarnings.add("HT");
					
				prefsEditor.putString(sharedPreferencekey, createPipeDelimitedString(newWarnings));
				mySaver.savePreferences(prefsEditor, false);	
			}
			
			if(sharedPreferencekey.equals("airvisibility")) {
				newWarnings.add("AF");
				newWarnings.add("AS");
				newWarnings.add("DS");
				newWarnings.add("DU");
				newWarnings.add("FG");
				newWarnings.add("SM");
				newWarnings.add("ZF");
					
				prefsEditor.putString(sharedPreferencekey, createPipeDelimitedString(newWarnings));
				mySaver.savePreferences(prefsEditor, false);	
			}
			
			if(sharedPreferencekey.equals("flood")) {
				newWarnings.add("CF");
				newWarnings.add("FA");
				newWarnings.add("FL");
				newWarnings.add("HY");
				newWarnings.add("LS");
					
				prefsEditor.putString(sharedPreferencekey, createPipeDelimitedString(newWarnings));
				mySaver.savePreferences(prefsEditor, false);	
			}
			
			if(sharedPreferencekey.equals("cold")) {
				newWarnings.add("BS");
				newWarnings.add("BZ");
				newWarnings.add("EC");
				newWarnings.add("FR");
				newWarnings.add("FZ");
				newWarnings.add("HS");
				newWarnings.add("HZ");
				newWarnings.add("IP");
				newWarnings.add("IS");
				newWarnings.add("LE");
				newWarnings.add("SN");
				newWarnings.add("UP");
				newWarnings.add("WC");
				newWarnings.add("WS");
				newWarnings.add("WW");
				newWarnings.add("ZR");
					
				prefsEditor.putString(sharedPreferencekey, createPipeDelimitedString(newWarnings));
				mySaver.savePreferences(prefsEditor, false);	
			}
			
			if(sharedPreferencekey.equals("marine")) {
				newWarnings.add("LO");
				newWarnings.add("MA");
				newWarnings.add("RB");
				newWarnings.add("SC");
				newWarnings.add("SI");
				newWarnings.add("SW");
				newWarnings.add("SE");
				newWarnings.add("SU");
				newWarnings.add("TS");
					
				prefsEditor.putString(sharedPreferencekey, createPipeDelimitedString(newWarnings));
				mySaver.savePreferences(prefsEditor, false);	
			}
		}
	}
	
	/**
	 * Uses a local editor rather than prefsEditor. putString with a null value removes the key,
	 * and commit finishes before the caller's sync request is sent.
	 */
	public void clearAllSelectedWarnings() {
		prefs = getActivity().getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for (String sharedPreferencekey : CodeOneConstants.SP_KEYS_WARNIGS) {
			if (prefs.getString(sharedPreferencekey, null) != null) {
				editor.putString(sharedPreferencekey, null);
			}
		}
		editor.commit();
	}

	/**
	 * Null or empty yields 0; otherwise the count is the number of pipe fields, so "SV|TO|FF"
	 * gives 3 and "SV|" gives 1, because split drops trailing empty strings.
	 */
	private int getSelectedWarningCount(String sharedPreferenceKey) {
		String savedPreference = prefs.getString(sharedPreferenceKey, null);
		if (savedPreference == null || TextUtils.isEmpty(savedPreference)) {
			return 0;
		}
		List<String> preferences = Arrays.asList(savedPreference.split("\\|"));
		return preferences.size();
	}
}
