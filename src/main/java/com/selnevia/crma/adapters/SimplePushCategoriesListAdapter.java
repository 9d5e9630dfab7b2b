/*
 * Shows one row per SavedSettingsPreference and keeps its selectedCount current. At construction
 * it registers a listener on the shared preference file. When a preference whose key equals an
 * item's key changes, the listener recounts that value's pipe-separated codes and redraws.
 * updateItems swaps the list, and the listener always reads whichever list is current.
 */
package com.selnevia.crma.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevia.crma.CodeOneConstants;
import com.selnevia.crma.R;
import com.selnevia.crma.ui.fragments.PushNotificationFragment.SavedSettingsPreference;

import java.util.List;

/**
 * The alert categories: icon, name and how many of its codes are selected. Each row's tag is its
 * icon (an Integer), which the category's detail screen shows. Counts follow the saved selection.
 */
public class SimplePushCategoriesListAdapter extends BaseAdapter {

    private final Activity mActivity;
    /**
     * Not final, because updateItems replaces it. The listener reads the field at each change, so
     * it follows the new list.
     */
    private List<SavedSettingsPreference> mItems;

    // Held here because SharedPreferences keeps its listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener mListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // The loop does not stop at the first match, so every item sharing the key is
                    // recounted.
                    for (SavedSettingsPreference item : mItems) {
                        // Changes to other keys in the file are ignored, so only category keys are
                        // read as strings. A null key matches no item.
                        if (item.key.equals(key)) {
                            // A removed preference reads as null, which counts as 0.
                            item.selectedCount = countCodes(prefs.getString(key, null));
                            notifyDataSetChanged();
                        }
                    }
                }
            };

    public SimplePushCategoriesListAdapter(Activity activity, List<SavedSettingsPreference> items) {
        mActivity = activity;
        mItems = items;
        // Registered on the activity's copy of the shared preference file, so changes saved
        // anywhere in the app update the counts.
        activity.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(mListener);
    }

    /**
     * New items keep whatever selectedCount they arrive with until their preference next changes.
     */
    public void updateItems(List<SavedSettingsPreference> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public SavedSettingsPreference getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across updateItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates only when there is no recycled row; a recycled row has every field overwritten
        // below.
        if (view == null) {
            view = mActivity.getLayoutInflater().inflate(R.layout.push_category_item, parent, false);
        }

        SavedSettingsPreference item = getItem(position);
        // The icon follows the preference key, not categoryName.
        int icon = getIcon(item.key);
        ((ImageView) view.findViewById(R.id.push_category_icon)).setImageResource(icon);
        ((TextView) view.findViewById(R.id.push_category_name)).setText(item.categoryName);
        ((TextView) view.findViewById(R.id.push_category_count)).setText(
                mActivity.getString(R.string.push_selected_count, item.selectedCount));
        // The icon is boxed as an Integer, so a reader of the tag must cast it to Integer.
        view.setTag(Integer.valueOf(icon));
        return view;
    }

    /**
     * Same count as the alert settings list: "SV|TO|FF" is 3, a missing or empty value 0.
     */
    private static int countCodes(String saved) {
        // The bar is escaped because split takes a regex, in which a bare "|" would split between
        // every character. Trailing empty parts are dropped: "SV|" counts 1, but "|SV" counts 2.
        return TextUtils.isEmpty(saved) ? 0 : saved.split("\\|").length;
    }

    private static int getIcon(String key) {
        // Eight keys have their own icon. "paranormal", one of the nine in
        // CodeOneConstants.SP_KEYS_WARNIGS, falls to the default icon.
        switch (key) {
            case "community":
                return R.drawable.alert_community;
            case "severe":
                return R.drawable.alert_severeweather;
            case "wind":
                return R.drawable.alert_wind;
            case "heat":
                return R.drawable.alert_heat;
            case "airvisibility":
                return R.drawable.alert_airvisibility;
            case "flood":
                return R.drawable.alert_flood;
            case "cold":
                return R.drawable.alert_cold;
            case "marine":
                return R.drawable.alert_marine;
            default:
                return R.drawable.other;
        }
    }
}
