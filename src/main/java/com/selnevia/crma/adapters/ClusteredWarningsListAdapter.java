/*
 * Backs a list of warnings with recycled rows that show each warning's title, a snippet built from
 * its phenomena code, id and segment, and an icon. getView fills each row and calls getImage,
 * which maps the phenomena code to a drawable by substring matching.
 */
package com.selnevia.crma.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnevia.crma.R;
import com.selnevia.crma.util.WarningModel;

import java.util.List;

/**
 * ListAdapter Class for clustered layout
 */
public class ClusteredWarningsListAdapter extends BaseAdapter {

    /**
     * Held as given, so getCount and getItem read the caller's list directly.
     */
    private List<WarningModel.Warning> mItems;
    private Activity mActivity;

    public ClusteredWarningsListAdapter(Activity activity, List<WarningModel.Warning> items) {
        mActivity = activity;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public WarningModel.Warning getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id stays tied to a warning only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Rows are inflated only when there is no view to recycle; the white background is set
        // then and kept on reuse.
        if (convertView == null) {
            view = mActivity.getLayoutInflater()
                    .inflate(R.layout.simple_list_item, null);
            view.setBackgroundColor(Color.WHITE);
        }

        WarningModel.Warning item = getItem(position);

        TextView title = view.findViewById(R.id.textViewTitle);
        title.setText(item.phenomenaTitle);
        title.setTextColor(Color.BLACK);

        TextView snippet = view.findViewById(R.id.textViewSnippet);
        snippet.setTextColor(Color.BLACK);

        snippet.setText(item.phenomena + "-" + item.id + "-" + item.segment);

        // Expects a non-empty id, since substring(0, 1) throws on an empty string.
        String firstDigit = item.id.substring(0, 1);

        // The first character decides the suffix: an id starting with 5, 8 or 9 ends in C, and any
        // other ends in W. For example, phenomena TO, id 812 and segment 3 give TO-812-3-C.
        if (firstDigit.contains("5") || firstDigit.contains("8") || firstDigit.contains("9")) {
            snippet.setText(item.phenomena + "-" + item.id + "-" + item.segment + "-" + "C");
        } else {
            snippet.setText(item.phenomena + "-" + item.id + "-" + item.segment + "-" + "W");
        }

        ImageView image = view.findViewById(R.id.imageViewMenuType);
        image.setImageDrawable(ContextCompat.getDrawable(mActivity, getImage(item.phenomena)));

        return view;
    }

    /**
     * function to get the image type based on the hazard
     *
     * @param hazard the hazard code, may be null
     * @return the drawable resource id for the hazard
     */
    public int getImage(String hazard) {
        // Null is treated as an empty code, which matches nothing and falls through to the
        // emergency icon.
        if (hazard == null) hazard = "";

        // Tests use contains and run in order, so the first listed code found anywhere in the
        // string wins. For example, FFA contains both FF and FA but returns the flash-flood icon
        // because FF is checked first, and TS reaches the marine icon before the later marine
        // group.
        if (hazard.contains("ACIM")) {
            return R.drawable.alert_missingperson;
        } else if (hazard.contains("CRE")) {
            return R.drawable.alert_emergency;
        } else if (hazard.contains("CRG")) {
            return R.drawable.alert_community;
        } else if (hazard.contains("TEST")) {
            return R.drawable.other;
        } else if (hazard.contains("AMB")) {
            return R.drawable.amb;
        } else if (hazard.contains("SV")) {
            return R.drawable.alert_severeweather;
        } else if (hazard.contains("TO")) {
            return R.drawable.alert_severe_tornado;
        } else if (hazard.contains("FF")) {
            return R.drawable.alert_severe_flashflood;
        } else if (hazard.contains("TS")) {
            return R.drawable.alert_marine;
        } else if (hazard.contains("EH") || hazard.contains("FW") || hazard.contains("HT")) {
            return R.drawable.alert_heat;
        } else if (hazard.contains("CF") || hazard.contains("FA") || hazard.contains("FL") || hazard.contains("HY") || hazard.contains("LS")) {
            return R.drawable.alert_flood;
        } else if (hazard.contains("AF") || hazard.contains("AS") || hazard.contains("DS") || hazard.contains("DU") || hazard.contains("FG") || hazard.contains("SM") || hazard.contains("ZF")) {
            return R.drawable.alert_airvisibility;
        } else if (hazard.contains("LO") || hazard.contains("MA") || hazard.contains("RB") || hazard.contains("SC") || hazard.contains("SE") || hazard.contains("SI") || hazard.contains("SU") || hazard.contains("SW")) {
            return R.drawable.alert_marine;
        } else if (hazard.contains("EW") || hazard.contains("GL") || hazard.contains("HF") || hazard.contains("HI") || hazard.contains("HU") || hazard.contains("HW") || hazard.contains("LW") || hazard.contains("SR") || hazard.contains("TI") || hazard.contains("TR") || hazard.contains("TY") || hazard.contains("WI") || hazard.contains("BW")) {
            return R.drawable.alert_wind;
        } else if (hazard.contains("BS") || hazard.contains("BZ") || hazard.contains("EC") || hazard.contains("FR") || hazard.contains("FZ") || hazard.contains("HS") || hazard.contains("HZ") || hazard.contains("IP") || hazard.contains("IS") || hazard.contains("LB") || hazard.contains("LE") ||
                hazard.contains("SB") || hazard.contains("SN") || hazard.contains("UP") || hazard.contains("WC") || hazard.contains("WS") || hazard.contains("WW") || hazard.contains("ZR")) {
            return R.drawable.alert_cold;
        }

        // Codes matching none of the groups get the emergency icon, the same one CRE returns.
        return R.drawable.alert_emergency;
    }
}
