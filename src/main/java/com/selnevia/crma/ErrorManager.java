/*
 * Shows modal alert and progress dialogs for errors, warnings and login progress through static
 * helpers. Most helpers resolve a title and message from string resources and pass them to
 * showMessage, which returns early for a null or finishing activity, builds a non-cancelable
 * dialog with an OK button, and recolors the title divider and title text when the theme provides
 * them. The context passed in must be an Activity, because the guards and the OK handler cast it.
 * A single static ProgressDialog is shared by showLoginDialog and hideLoginDialog, so calls to
 * them must be paired.
 */
package com.selnevia.crma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ErrorManager {
    /**
     * Holds only the most recent login progress dialog; showLoginDialog overwrites it and
     * hideLoginDialog dismisses it.
     */
    static ProgressDialog mProgressDialog;

    /**
     * Relies on showMessage for the null and finishing checks; context.getString still runs first,
     * so a null context would throw here.
     */
    public static void showGeneralError(Context context) {
        showMessage(context, context.getString(R.string.error_9), context.getString(R.string.error_general_message), null);
    }

    public static void showGeneralLoginError(Context context) {
        showMessage(context, context.getString(R.string.error_8), context.getString(R.string.error_general_login), null);

    }

    //General connection error
    public static void showConnectionError(Context context) {
        showMessage(context, context.getString(R.string.error_7), context.getString(R.string.error_connection), null);

    }

    /**
     * The fragment name is passed through so the OK button can finish the activity when it equals
     * "Warning Detail Activity", ignoring case.
     */
    public static void showRequestCouldNotBeCompletedAtThisTimeError(Context context, String fragmentNameOfInterest) {
        // Don't show a dialog for a missing or finishing activity
        if (context==null || ((Activity)context).isFinishing()) {
            return;
        }

        showMessage(context, context.getString(R.string.error_general_title), context.getString(R.string.error_not_at_this_time_message), fragmentNameOfInterest);
    }

    public static void showCouldNotUpdateSubscription(Context context){
        if (context==null || ((Activity)context).isFinishing()) {
            return;
        }
    }

    /**
     * Uses the same null and finishing guard as showMessage before resolving the warning-loading
     * strings.
     */
    public static void showCouldNotLoadMyWarningsError(Context context)  {
        if (context==null || ((Activity)context).isFinishing())
        {
            return;
        } else {
            showMessage(context, context.getString(R.string.error_title_loading_warnings), context.getString(R.string.error_trying_load_warnings), null);
        }
    }

    public static void showNoConnectivityError(Context context) {
        if (context==null || ((Activity)context).isFinishing()) {
            return;
        }

        showMessage(context, context.getString(R.string.error_no_data_title), context.getString(R.string.error_no_data_message), null);
    }

    public static void showInvalidCredentialsError(Context context) {
        if (context==null || ((Activity)context).isFinishing()) {
            return;
        }

        showMessage(context, context.getString(R.string.error_credentials_title), context.getString(R.string.error_credentials_message), null);
    }

    public static void showAccountExistsError(Context context) {
        if (context==null || ((Activity)context).isFinishing()) {
            return;
        }

        showMessage(context, context.getString(R.string.error_account_exists_title), context.getString(R.string.error_account_exists_message), null);
    }

    /**
     * Takes a caller-supplied title and message instead of string resources; unlike the other
     * helpers it builds the dialog before checking whether the activity is finishing.
     */
    public static void showCustomMessageError(final Context context, String title, String message, final String fragmentNameOfInterest) {
        if (context==null) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only this exact name, in any letter case, closes the activity when OK is
                        // tapped; any other value just dismisses the dialog.
                        if (fragmentNameOfInterest !=null && fragmentNameOfInterest.equalsIgnoreCase("Warning Detail Activity"))
                        {
                            ((Activity) context).finish();
                        }
                    }
                });
        // The dialog is shown only while the activity is still alive; otherwise the built dialog
        // is dropped.
        if (!((Activity) context).isFinishing()) {
            AlertDialog dialog = alertDialogBuilder.show();

            // Recolor the title divider and the title text
            int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            // getIdentifier returns 0 when the platform lacks the id, in which case findViewById
            // finds nothing and the null checks skip recoloring.
            int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            View titleDivider = dialog.findViewById(dividerId);
            TextView alertTitle = dialog.findViewById(textViewId);
            if(titleDivider != null) {
                titleDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }
            if(alertTitle != null) {
                alertTitle.setTextColor(ContextCompat.getColor(context, R.color.black));
            }
        }

    }

    public static void showMediaError(Context context) {
        if (context==null || ((Activity)context).isFinishing()) {
            return;
        }

        showMessage(context, context.getString(R.string.error_audio_title), context.getString(R.string.error_audio_message), null);
    }

    public static void silentError(Context context) {
        //Do nothing :)
    }

    /**
     * Has no null guard, so the context must be a live Activity; the dialog cannot be cancelled
     * and only offers the close button.
     */
    public static void showRootedDeviceWarning(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.root_device_popup_title));
        builder.setMessage(context.getResources().getString(R.string.root_device_popup_message));
        builder.setCancelable(false);
        builder.setPositiveButton(
                context.getResources().getString(R.string.action_close),
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Ends the whole process right after dismissing, so nothing that follows
                        // in the app runs.
                        System.exit(0);
                    }
                });

        // Skips showing when the activity is already finishing.
        if (!((Activity) context).isFinishing()) {
            builder.show();
        }
    }

    /**
     * Common path for the resource-based helpers; it returns without showing anything when the
     * context is null or the activity is finishing.
     */
    private static void showMessage(final Context context, String title, String message, final String fragmentNameOfInterest) {
        // The cast makes an Activity context a precondition; any other Context type throws
        // ClassCastException here.
        if (context==null || ((Activity)context).isFinishing()) {

            return;
        }

        // setCancelable(false) means back presses and outside taps do not close the dialog; only
        // the OK button does.
        Dialog dialog = new AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(context.getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Same rule as showCustomMessageError: a matching fragment name finishes the
                // hosting activity after OK.
                if (fragmentNameOfInterest !=null && fragmentNameOfInterest.equalsIgnoreCase("Warning Detail Activity"))
                {
                    ((Activity) context).finish();
                }
            }
        }).show();

        // Recolor the title divider and the title text
        int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        // The lookups run after show so the dialog's views exist; views the theme lacks come back
        // null.
        View titleDivider = dialog.findViewById(dividerId);
        TextView alertTitle = dialog.findViewById(textViewId);
        if(titleDivider != null) {
            titleDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
        if(alertTitle != null) {
            alertTitle.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
    }

    /**
     * Shows a non-cancelable progress dialog that stays until hideLoginDialog is called.
     */
    public static void showLoginDialog(Context context, String title, String message) {
        if (context==null || ((Activity)context).isFinishing()) {
            return;
        }
        // Replaces the static reference, so call hideLoginDialog before showing another or the
        // earlier dialog can no longer be dismissed here.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        // Shown before the title views are looked up, because they only exist once the dialog has
        // been displayed.
        mProgressDialog.show();

        // Recolor the title divider and the title text
        int dividerId = mProgressDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        int textViewId = mProgressDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        View titleDivider = mProgressDialog.findViewById(dividerId);
        TextView alertTitle = mProgressDialog.findViewById(textViewId);
        if(titleDivider != null) {
            titleDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
        if(alertTitle != null) {
            alertTitle.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
    }

    /**
     * Safe to call when no login dialog exists; it only acts on a dialog that is currently
     * showing.
     */
    public static void hideLoginDialog() {
        // The reference is kept after dismissal, so a later call finds it not showing and does
        // nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
