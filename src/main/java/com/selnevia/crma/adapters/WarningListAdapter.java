/*
 * Draws each warning as a row, using the parent class's getItem and getImage. add, remove and
 * clear change only the list held here, and none of them calls notifyDataSetChanged, so the caller
 * must do that after changing the list.
 */
package com.selnevia.crma.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevia.crma.R;
import com.selnevia.crma.util.Util;
import com.selnevia.crma.util.WarningModel;

import java.util.Date;
import java.util.List;

/**
 * The near-me list: title, start time and icon per warning, kept in the list it was given (the
 * caller sorts it).
 */
public class WarningListAdapter extends ClusteredWarningsListAdapter {

    private final Activity mActivity;
    private final List<WarningModel.Warning> mList;

    public WarningListAdapter(Activity activity, List<WarningModel.Warning> items) {
        super(activity, items);
        mActivity = activity;
        // The same list object that was passed to the parent constructor.
        mList = items;
    }

    public void add(WarningModel.Warning warning) {
        mList.add(warning);
    }

    public void remove(WarningModel.Warning warning) {
        // Removes the first element that equals the given warning, by the Warning class's equals.
        mList.remove(warning);
    }

    public void clear() {
        mList.clear();
    }

    /**
     * Returns the live list, so changes made through it show on the next redraw.
     */
    public List<WarningModel.Warning> getList() {
        return mList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mActivity.getLayoutInflater().inflate(R.layout.warning_list_item, parent, false);
        }

        // Comes from the parent class, which the same list was passed to.
        WarningModel.Warning item = getItem(position);
        ((TextView) view.findViewById(R.id.warning_item_title)).setText(item.phenomenaTitle);

        // A missing start time, or one that Util.getDateFromString returns null for, leaves the
        // time text blank.
        Date starts = item.starts != null ? Util.getDateFromString(item.starts) : null;
        ((TextView) view.findViewById(R.id.warning_item_time)).setText(
                starts != null ? Util.getFormattedDateStringShort(starts.getTime(), mActivity) : "");

        ((ImageView) view.findViewById(R.id.warning_item_icon)).setImageResource(getImage(item.phenomena));
        return view;
    }
}
