/*
 * Builds a status overlay entirely in code. A title and an info line sit on the left, and a
 * progress bar and a refresh button sit on the right; the two controls start hidden and are
 * switched separately. show() sets both texts and fades the window to full opacity. hide() either
 * fades to alpha 0 and then sets GONE, or drops it at once. showErrorInfo() switches the controls
 * to a retry state. The refresh button calls refresh() on whichever of the two map activity types
 * is the view's context; in any other context a click does nothing.
 */
package com.selnevia.crma.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevia.crma.R;
import com.selnevia.crma.ui.RegionalMapActivityGingerbread;
import com.selnevia.crma.ui.RegionalMapActivityHoneycomb;

/**
 * Status window over a map or list: a title, an info line, a progress bar and a refresh button
 * that reloads the hosting map. It fades in when shown and out when hidden.
 */
public class AnimatingRelativeLayout extends RelativeLayout {

    /**
     * Fade length in milliseconds, shared by the fade-in and fade-out animations.
     */
    private static final int FADE_MILLIS = 300;

    private TextView titleText;
    private TextView infoText;
    private ProgressBar progressBar;
    private Button refreshButton;

    public AnimatingRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public AnimatingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Converts 8 dp to pixels for the screen's density; at density 2.0 the padding on each
        // side is 16 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        // ARGB colour with alpha 0xCC, a partly transparent black, so whatever lies underneath
        // still shows through.
        setBackgroundColor(0xCC000000);

        LinearLayout controls = new LinearLayout(context);
        // A generated id is needed because the text views' LEFT_OF rules refer to this container
        // by id.
        controls.setId(View.generateViewId());
        controls.setOrientation(LinearLayout.HORIZONTAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        // Stays hidden until showProgressBar(true) is called.
        progressBar.setVisibility(GONE);
        controls.addView(progressBar);
        refreshButton = new Button(context);
        refreshButton.setText(R.string.status_refresh);
        refreshButton.setVisibility(GONE);
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshMap();
            }
        });
        controls.addView(refreshButton);
        LayoutParams controlsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The controls are pinned to the right edge and centred vertically; both text views are
        // laid out LEFT_OF them, so long text wraps instead of running under the button.
        controlsParams.addRule(ALIGN_PARENT_RIGHT);
        controlsParams.addRule(CENTER_VERTICAL);
        addView(controls, controlsParams);

        titleText = new TextView(context);
        // The info line's BELOW rule refers to this id, so it must be set before the info view is
        // added.
        titleText.setId(View.generateViewId());
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(ALIGN_PARENT_TOP);
        titleParams.addRule(LEFT_OF, controls.getId());
        addView(titleText, titleParams);

        infoText = new TextView(context);
        infoText.setTextColor(Color.WHITE);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LayoutParams infoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        infoParams.addRule(BELOW, titleText.getId());
        infoParams.addRule(LEFT_OF, controls.getId());
        addView(infoText, infoParams);
    }

    /**
     * The refresh button reloads the map activity that hosts this window.
     */
    private void refreshMap() {
        Context context = getContext();
        // Only these two activity types get a refresh; any other context makes the click a no-op.
        if (context instanceof RegionalMapActivityGingerbread) {
            ((RegionalMapActivityGingerbread) context).refresh();
        } else if (context instanceof RegionalMapActivityHoneycomb) {
            ((RegionalMapActivityHoneycomb) context).refresh();
        }
    }

    public void show(String title, String info) {
        titleText.setText(title);
        infoText.setText(info);
        // Alpha is reset to 0 only when the window is hidden. Calling show() again while it is
        // already visible just updates the texts and keeps the current alpha, so it does not
        // flicker.
        if (getVisibility() != VISIBLE) {
            setAlpha(0f);
            setVisibility(VISIBLE);
        }
        animate().alpha(1f).setDuration(FADE_MILLIS);
    }

    /**
     * @param animate true to fade out, false to hide at once
     */
    public void hide(boolean animate) {
        if (!animate) {
            // Stops any running fade so it cannot keep changing alpha after the view is already
            // GONE.
            animate().cancel();
            setVisibility(GONE);
            return;
        }
        // GONE is set only in the end action, so the view stays laid out and visible while the
        // fade runs.
        animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        });
    }

    public void showProgressBar(boolean show) {
        progressBar.setVisibility(show ? VISIBLE : GONE);
    }

    public void showRefreshButton(boolean show) {
        refreshButton.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Stops the progress bar and offers the refresh button to try again.
     */
    public void showErrorInfo() {
        // Unlike show(), this keeps the current texts apart from the info line, and it does not
        // reset alpha before fading. After hide(true) the window therefore fades up from 0; after
        // hide(false) it reappears at whatever alpha it had.
        showProgressBar(false);
        showRefreshButton(true);
        infoText.setText(R.string.status_error_info);
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(FADE_MILLIS);
    }
}
