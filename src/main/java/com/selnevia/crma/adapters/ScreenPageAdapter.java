/*
 * Builds the pages of a tutorial pager in code: every page but the last shows one screenshot
 * picked by device type, orientation and language, and the last explains location access. getCount
 * and instantiateItem read the same tablet flag, so a tablet has three screenshot pages plus the
 * location page and a phone has four plus the location page, matching the array lengths. Pages are
 * added to the container when created and removed in destroyItem, and each page's root view serves
 * as its key object.
 */
package com.selnevia.crma.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.selnevia.crma.CodeOneConstants;
import com.selnevia.crma.R;

public class ScreenPageAdapter extends PagerAdapter
{
    /**
     * Phone screenshots, one per page index 0 to 3; the fr and es arrays must keep the same length
     * and order.
     */
    int[] resPhone_en = {
        R.drawable.tutorial_phone_1,
            R.drawable.tutorial_phone_2,
            R.drawable.tutorial_phone_3,
            R.drawable.tutorial_phone_4
    };

    int[] resPhone_fr = {
            R.drawable.tutorial_phone_1_fr,
            R.drawable.tutorial_phone_2_fr,
            R.drawable.tutorial_phone_3_fr,
            R.drawable.tutorial_phone_4_fr
    };

    int[] resPhone_es = {
            R.drawable.tutorial_phone_1_es,
            R.drawable.tutorial_phone_2_es,
            R.drawable.tutorial_phone_3_es,
            R.drawable.tutorial_phone_4_es
    };

    /**
     * Tablet screenshots have three entries, one fewer than the phone arrays, matching the smaller
     * tablet page count.
     */
    int[] resTabletPortrait_en = {
            R.drawable.tutorial_tablet_portrait_1,
            R.drawable.tutorial_tablet_portrait_2,
            R.drawable.tutorial_tablet_portrait_3
    };

    int[] resTabletPortrait_fr = {
            R.drawable.tutorial_tablet_portrait_1_fr,
            R.drawable.tutorial_tablet_portrait_2_fr,
            R.drawable.tutorial_tablet_portrait_3_fr
    };

    int[] resTabletPortrait_es = {
            R.drawable.tutorial_tablet_portrait_1_es,
            R.drawable.tutorial_tablet_portrait_2_es,
            R.drawable.tutorial_tablet_portrait_3_es
    };

    int[] resTabletLandscape_en = {
            R.drawable.tutorial_tablet_landscape_1,
            R.drawable.tutorial_tablet_landscape_2,
            R.drawable.tutorial_tablet_landscape_3
    };

    int[] resTabletLandscape_fr = {
            R.drawable.tutorial_tablet_landscape_1_fr,
            R.drawable.tutorial_tablet_landscape_2_fr,
            R.drawable.tutorial_tablet_landscape_3_fr
    };

    int[] resTabletLandscape_es = {
            R.drawable.tutorial_tablet_landscape_1_es,
            R.drawable.tutorial_tablet_landscape_2_es,
            R.drawable.tutorial_tablet_landscape_3_es
    };

    private Context context;

    public ScreenPageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // The tablet resource flag sets the page total: 4 on tablets and 5 on phones, with the
        // last page being the location page in both cases.
        if(context.getResources().getBoolean(R.bool.tablet)) {
            return 4;
        }

        return 5;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are removed by their root view, which instantiateItem returns as the page object.
        container.removeView((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if(context.getResources().getBoolean(R.bool.tablet)) {
            // The last index gets the location page and lower indices fall through to a
            // screenshot, so a tablet never reads past index 2 of its three-entry arrays.
            if(position == 3) {
                return addLocationPermissionTutorialView(container);
            }
        } else {
            if(position == 4)
                return addLocationPermissionTutorialView(container);
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ImageView image = new ImageView(context);

        image.setImageResource(getTutorialImages(position));
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Leaves a 10-pixel gap on the left and right of the screenshot.
        imageParams.setMargins(10, 0, 10, 0);

        image.setLayoutParams(imageParams);

        layout.addView(image);

        // The page must be attached to the container here, because the pager does not add it.
        container.addView(layout);

        return layout;
    }

    private Object addLocationPermissionTutorialView(ViewGroup container) {
        FrameLayout layout = new FrameLayout(context);
        // One MATCH_PARENT params object is reused for the frame, the background and the text
        // column, so all three fill the page.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);


        ImageView backgroundImage = new ImageView(context);
        backgroundImage.setImageResource(R.drawable.location_background);
        // CENTER_CROP fills the page and trims the overflowing side instead of letterboxing.
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundImage.setImageDrawable(
                ContextCompat.getDrawable(context, R.drawable.location_background));
        backgroundImage.setLayoutParams(layoutParams);
        layout.addView(backgroundImage);

        // Added after the background, so the FrameLayout draws the text over the image.
        LinearLayout textWrapper = new LinearLayout(context);
        textWrapper.setOrientation(LinearLayout.VERTICAL);
        textWrapper.setLayoutParams(layoutParams);

        TextView locationAccessText = new TextView(context);
        locationAccessText.setTextSize(20);
        locationAccessText.setTypeface(null, Typeface.BOLD);
        locationAccessText.setGravity(Gravity.CENTER_HORIZONTAL |
                Gravity.CENTER_VERTICAL);
        locationAccessText.setPadding(40, 60, 40, 30);
        locationAccessText.setTextColor(
                ContextCompat.getColor(context, R.color.black));

        TextView locationPermissionDescriptionText = new TextView(context);
        locationPermissionDescriptionText.setTextSize(16);
        locationPermissionDescriptionText.setPadding(40, 0, 40 , 40);
        locationPermissionDescriptionText.setTextColor(
                ContextCompat.getColor(context, R.color.black));

        if(CodeOneConstants.APPLICATION_LA_COUNTY == "crma") {
            locationAccessText.setText(context.getResources().getString(R.string.la_location_access_title));
            locationPermissionDescriptionText.setText(
                    context.getResources().getString(R.string.la_location_permission_description));

        } else {
            locationAccessText.setText(context.getResources().getString(R.string.location_access_title));
            locationPermissionDescriptionText.setText(
                    context.getResources().getString(R.string.location_permission_description));

        }

        textWrapper.addView(locationAccessText);
        textWrapper.addView(locationPermissionDescriptionText);

        layout.addView(textWrapper);

        container.addView(layout);

        return layout;
    }

    private int getTutorialImages(int position) {
        // Both flags are read from resources on each call, so the choice follows the current
        // resources.
        boolean isTablet = context.getResources().getBoolean(R.bool.tablet);
        boolean isLandscape = context.getResources().getBoolean(R.bool.tablet_landscape);

        // The lang string selects the image set, and any value other than en, fr or es falls back
        // to the English phone images, even on a tablet. For example, a French tablet in landscape
        // at position 1 returns the second fr landscape image.
        switch (context.getResources().getString(R.string.lang)) {
            case "en":
                if(isTablet) {
                    if(isLandscape) {
                        return resTabletLandscape_en[position];
                    }

                    return resTabletPortrait_en[position];
                }

                return resPhone_en[position];
            case "fr":
                if(isTablet) {
                    if(isLandscape) {
                        return resTabletLandscape_fr[position];
                    }

                    return resTabletPortrait_fr[position];
                }

                return resPhone_fr[position];
            case "es":
                if(isTablet) {
                    if(isLandscape) {
                        return resTabletLandscape_es[position];
                    }

                    return resTabletPortrait_es[position];
                }

                return resPhone_es[position];
        }

        return resPhone_en[position];
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are identified by their own root view, so a view matches only the object returned
        // for it.
        return view == object;
    }
}
