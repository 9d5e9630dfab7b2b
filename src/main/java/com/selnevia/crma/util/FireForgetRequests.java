/*
 * Sends device alert settings and subscription data to the mobile service through Retrofit calls
 * whose callbacks run later, and updates shared preferences from the replies. Each public entry
 * point reloads the static prefs and prefsEditor from the activity before it queues its call, and
 * the callbacks commit through whatever editor those fields hold when they run. The three
 * subscription-update methods share one static retryCount, so a failure in one can use up resends
 * for another. Settings changes are committed to preferences first and only then pushed to the
 * service by syncSettings. Login checks end by routing to either the tutorial or the main screen.
 */
package com.selnevia.crma.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.selnevia.crma.AccountManager;
import com.selnevia.crma.AccountManager.SubscriptionManager;
import com.selnevia.crma.CodeOneConstants;
import com.selnevia.crma.DeviceInfo;
import com.selnevia.crma.ErrorManager;
import com.selnevia.crma.R;
import com.selnevia.crma.location.utils.PlatformSpecificImplementationFactory;
import com.selnevia.crma.location.utils.base.SharedPreferenceSaver;
import com.selnevia.crma.ui.MainActivity;
import com.selnevia.crma.ui.Tutorial;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fire-and-forget server requests for device alert settings and subscriptions.
 *
 */
public class FireForgetRequests {

    /**
     * Reassigned by every entry point that takes an activity, and read later by callbacks,
     * including the tutorial check in checkSubscriberAfterLogin.
     */
    protected static SharedPreferences prefs;
    /**
     * Assigned in syncSettings; the request itself takes the static DeviceInfo.mUniqueId.
     */
    protected static DeviceInfo devInfo;

    /**
     * Counts consecutive unsuccessful subscription updates. A success resets it to 0, and reaching
     * 3 also resets it, so each run of resends is capped.
     */
    private static int retryCount = 0;
    /**
     * Read once when the class loads, so later changes to the constant are not seen here.
     */
    private static boolean DEVELOPER_MODE = CodeOneConstants.DEVELOPER_MODE;
    protected static Editor prefsEditor;

    /**
     * Does nothing when activity is null, because the preferences file cannot be opened without
     * it.
     */
    public static void syncSettings(final Activity activity) {

        if (activity != null) {
            prefs = activity.getSharedPreferences(
                    CodeOneConstants.SHARED_PREFERENCE_FILE,
                    Context.MODE_PRIVATE);
            devInfo = new DeviceInfo(activity);

            String selectedWarnings = "";
            // Joins the stored value of each warning key with "|" and skips keys that have no
            // value. For example, severe="SV|TO", marine unset and community="TEST" give
            // "SV|TO|TEST".
            for (String sp_warning_key : CodeOneConstants.SP_KEYS_WARNIGS) {
                String warnCodes = prefs.getString(sp_warning_key, null);
                if (!selectedWarnings.equals("") && (warnCodes != null)) {
                    selectedWarnings = selectedWarnings + "|";
                }
                if (warnCodes != null) {
                    selectedWarnings = selectedWarnings + warnCodes;
                }
            }

            // An empty list is sent too, so clearing every warning reaches the service.
            updateDevice(selectedWarnings);
        }

    }

    /**
     * Chooses the endpoint, then queues the POST. Both callbacks only log, so a failed update is
     * not retried.
     */
    private static void updateDevice(String selectedWarnings) {

        Call<ResponseBody> updateDeviceRequest;

        // Compared by reference (==). When this holds, the state service URI is used and an extra
        // "LAC" argument is sent before the warning list.
        if ("crma" == CodeOneConstants.APPLICATION_LA_COUNTY) {

            updateDeviceRequest = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI_STATE)
                    .updateDeviceAlerts(CodeOneConstants.getTimestamp(), CodeOneConstants.APPLICATION, DeviceInfo.mUniqueId, "LAC", selectedWarnings);
        } else {
            updateDeviceRequest = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI)
                    .updateDeviceAlerts(CodeOneConstants.getTimestamp(), CodeOneConstants.APPLICATION, DeviceInfo.mUniqueId, selectedWarnings);
        }

        updateDeviceRequest.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d("POST", "SYNC SETTING SUCCESS" + response.code());
                if (DEVELOPER_MODE) {
                    Log.d("POST", "SYNC SETTING SUCCESS" + response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("SYNC SETTING FAILED", "");
                if (DEVELOPER_MODE) {
                    Log.d("SYNC SETTING FAILED", "");
                    t.printStackTrace();
                }
            }
        });

    }

    /**
     * Removes the TEST and AMB codes from the community list and clears the paranormal key, then
     * resyncs with the service.
     */
    public static void unsubscribeEgg(final Activity activity) {

        prefs = activity.getSharedPreferences(
                CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();

        String community = prefs.getString("community", null);
        if (community != null) {
            Set<String> commSet = new HashSet<String>();
            // Splits on a regex-escaped pipe. The HashSet drops duplicate codes and does not keep
            // their original order.
            commSet.addAll(Arrays.asList(TextUtils.split(community, "\\|")));
            int initialCommSize = commSet.size();
            if (commSet.contains("TEST")) {
                commSet.remove("TEST");
            }

            if (commSet.contains("AMB")) {
                commSet.remove("AMB");
            }

            // The list is rewritten only when a code was actually removed, so an untouched list
            // keeps its original order.
            if (initialCommSize != commSet.size()) {
                editor.putString("community", TextUtils.join("|", commSet));
            }
        }
        // Putting null through SharedPreferences.Editor removes the key.
        editor.putString("paranormal", null);
        // Uses commit rather than apply so the writes are on disk before syncSettings reads them
        // back.
        editor.commit();
        syncSettings(activity);
    }

    /**
     * Clears every warning key except community and paranormal. The service is contacted only if
     * at least one key had a value.
     */
    public static void unsubscribeWeather(final Activity activity) {
        prefs = activity.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        boolean hasChanged = false;
        for (String warn : CodeOneConstants.SP_KEYS_WARNIGS) {
            String val = prefs.getString(warn, null);
            if (val != null
                    && (!warn.equals("community") && !warn
                    .equals("paranormal"))) {
                editor.putString(warn, null);
                hasChanged = true;
            }
        }

        editor.commit();

        if (hasChanged) {
            syncSettings(activity);
        }
    }

    /**
     * Posts the locally built free-subscription record. On success it marks the server as aware of
     * the purchase and refreshes subscriber data from the server.
     */
    public static void addOneYearFreeSubscription(final Activity activity) {
        prefs = activity.getSharedPreferences(
                CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        Map<String, String> subscriptionInfo = AccountManager.SubscriptionManager
                .createFreeSubscriptionInfo(activity);

        Call<ApiResponse> call = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI)
                .updateSubscription(CodeOneConstants.getTimestamp(), CodeOneConstants.APPLICATION, subscriptionInfo.get("orderId"), subscriptionInfo.get("purchaseDate"),
                        subscriptionInfo.get("expirationDate"));

        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                if ((response != null) && (response.body() != null)
                        && (response.body().code == CodeOneConstants.SUCCESS)) {
                    prefsEditor.putBoolean(CodeOneConstants.PURCHASE_SERVER_IS_AWARE, true);
                    prefsEditor.commit();
                    updateSubscriberInfo(activity);
                    retryCount = 0;
                } else {
                    if (retryCount >= 3) {
                        retryCount = 0;
                    } else {
                        retryCount++;
                    }
                }

            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    // Increments with no upper check here, so the next method that tests the
                    // shared counter may hit the limit sooner.
                    retryCount++;
                }
            }
        });
    }

    /**
     * Posts the stored subscription. After a rejection or a transport failure it hands off to
     * syncSubscriptionInfo, which continues counting on the same retryCount.
     */
    public static void renewSubscription(final Activity activity) {

        prefs = activity.getSharedPreferences(
                CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        Map<String, String> subscriptionInfo = AccountManager.SubscriptionManager.getAllSubscriptionInfo(activity);

        Call<ApiResponse> call = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI)
                .updateSubscription(CodeOneConstants.getTimestamp(), CodeOneConstants.APPLICATION, subscriptionInfo.get("orderId"), subscriptionInfo.get("purchaseDate"),
                        subscriptionInfo.get("expirationDate"));

        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                if ((response != null) && (response.body() != null)
                        && (response.body().code == CodeOneConstants.SUCCESS)) {
                    prefsEditor.putBoolean(CodeOneConstants.PURCHASE_SERVER_IS_AWARE, true);
                    prefsEditor.commit();
                    retryCount = 0;
                } else {
                    // After three counted failures, the counter is reset and the user sees the
                    // could-not-update dialog instead of another resend.
                    if (retryCount >= 3) {
                        retryCount = 0;
                        ErrorManager
                                .showCouldNotUpdateSubscription(activity);
                    } else {
                        retryCount++;
                        syncSubscriptionInfo(activity);
                    }
                }

            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    retryCount++;
                    syncSubscriptionInfo(activity);
                }
            }
        });

    }

    /**
     * Runs only while the local subscription is valid, and resends itself from its callbacks.
     * Starting at 0, failures move the counter to 1, 2 and 3 with a resend each time, and the
     * fourth failure resets it to 0. That makes four requests at most in one run.
     */
    public static void syncSubscriptionInfo(final Activity activity) {

        prefs = activity.getSharedPreferences(
                CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        if (SubscriptionManager.isSubscriptionValid(activity)) {

                /* Create a new syncSubscriptionInfo RetroFit request */
            Map<String, String> subscriptionInfo = AccountManager.SubscriptionManager.getAllSubscriptionInfo(activity);

            Call<ApiResponse> call = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI)
                    .updateSubscription(CodeOneConstants.getTimestamp(), CodeOneConstants.APPLICATION, subscriptionInfo.get("orderId"), subscriptionInfo.get("purchaseDate"),
                            subscriptionInfo.get("expirationDate"));

            // These log lines are written on every call, whatever the developer mode setting.
            Log.d("Purchase", "date: " +   subscriptionInfo.get("purchaseDate"));
            Log.d("Expiration", "date: " +   subscriptionInfo.get("expirationDate"));

            call.enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                    if ((response != null) && (response.body() != null)
                            && (response.body().code == CodeOneConstants.SUCCESS)) {
                        prefsEditor.putBoolean(CodeOneConstants.PURCHASE_SERVER_IS_AWARE, true);
                        prefsEditor.commit();
                        retryCount = 0;
                    } else {
                        // A rejected reply at the limit shows the could-not-update dialog, while
                        // onFailure below only resets the counter silently.
                        if (retryCount >= 3) {
                            retryCount = 0;
                            ErrorManager.showCouldNotUpdateSubscription(activity);
                        } else {
                            retryCount++;
                            syncSubscriptionInfo(activity);
                        }
                    }

                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    // A transport failure is resent under the same limit, without the dialog.
                    if (!call.isCanceled()) {
                        if (retryCount >= 3) {
                            retryCount = 0;
                        } else {
                            retryCount++;
                            syncSubscriptionInfo(activity);
                        }
                    }
                }
            });

        }

    }

    /**
     * Fetches the server's record of the subscriber and copies its order id, expiration date and
     * purchase date into local subscription storage. Afterwards it may set the subscribed flag.
     */
    public static void updateSubscriberInfo(final Activity activity) {

        /* Create a new checkSubscriber RetroFit request */
        Call<SubscriptionInfo> call = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI)
                .checkSubscription(CodeOneConstants.getTimestamp(), CodeOneConstants.APPLICATION);

        call.enqueue(new Callback<SubscriptionInfo>() {
            @Override
            public void onResponse(Call<SubscriptionInfo> call, Response<SubscriptionInfo> response) {

                // The login dialog is hidden first, whatever the outcome.
                ErrorManager.hideLoginDialog();

                // Checks the HTTP status against SUCCESS here, whereas the update methods check
                // the code field in the response body.
                if ((response != null) && (response.code() == CodeOneConstants.SUCCESS)
                        && (response.body() != null) && (response.body().data != null)) {

                    SubscriptionInfo subscriberInfo = response.body();
                    if (subscriberInfo != null && subscriberInfo.data != null) {

                        if (subscriberInfo.data.orderId != null && !TextUtils.isEmpty(subscriberInfo.data.orderId)) {
                            SubscriptionManager.setSubscriptionOrderId(activity, subscriberInfo.data.orderId);
                        }

                        if (subscriberInfo.data.expirationDate != null && !TextUtils.isEmpty(subscriberInfo.data.expirationDate)) {

                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                            try {
                                // Keeps only the first ten characters, the length of a MM/dd/yyyy
                                // value, so any trailing time part is dropped. A value shorter
                                // than ten characters throws StringIndexOutOfBoundsException,
                                // which this catch does not handle.
                                Date date = dateFormat.parse(subscriberInfo.data.expirationDate.substring(0, 10).trim());
                                long timeInMilliseconds = date.getTime();
                                SubscriptionManager.setSubscriptionExpirationDate(activity, timeInMilliseconds);
                                Log.d("updateSubscriberInfo", "ExpDate: " + subscriberInfo.data.expirationDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        if (subscriberInfo.data.purchaseDate != null && !TextUtils.isEmpty(subscriberInfo.data.purchaseDate)) {

                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

                            try {
                                Date date = dateFormat.parse(subscriberInfo.data.purchaseDate.substring(0, 10).trim());
                                long timeInMilliseconds = date.getTime();
                                // The purchase date is stored through the free-subscription
                                // setter.
                                SubscriptionManager.setFreeSubscriptionPurchaseDate(activity, timeInMilliseconds);
                                Log.d("updateSubscriberInfo", "purchaseDate: " + subscriberInfo.data.purchaseDate);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Reads the expiration back from local storage, so it reflects the value just
                    // saved when parsing succeeded, or the earlier stored value otherwise.
                    Calendar expirationDate = AccountManager.SubscriptionManager.getExpirationDate(activity);
                    Calendar today = Calendar.getInstance();
                    long daysBetween = Util.daysBetween(expirationDate, today);

                    // The subscribed flag is only ever set to true here, never cleared.
                    if (daysBetween >= 35) {
                        SubscriptionManager.setSubscribed(activity, true);
                    }
                }
            }

            @Override
            public void onFailure(Call<SubscriptionInfo> call, Throwable t) {
                ErrorManager.hideLoginDialog();
                if (DEVELOPER_MODE) {
                    Log.d("Subscription UpdateFail", "");
                    t.printStackTrace();
                }
            }
        });

    }

    /**
     * Checks the subscription after a successful login and syncs local state from the reply, as
     * updateSubscriberInfo does except that the purchase date is not stored. It then leaves the
     * login activity for the tutorial or the main screen. On error it shows a message and reveals
     * loginIssueLayout.
     */
    public static void checkSubscriberAfterLogin(final Activity activity, final LinearLayout loginIssueLayout) {

        /* Create a new checkSubscriber RetroFit request */
        Call<SubscriptionInfo> call = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI)
                .checkSubscription(CodeOneConstants.getTimestamp(), CodeOneConstants.APPLICATION);

        call.enqueue(new Callback<SubscriptionInfo>() {
            @Override
            public void onResponse(Call<SubscriptionInfo> call, Response<SubscriptionInfo> response) {

                if ((response != null) && (response.code() == CodeOneConstants.SUCCESS)
                        && (response.body() != null) && (response.body().data != null)) {

                    SubscriptionInfo subscriberInfo = response.body();
                    if (subscriberInfo != null && subscriberInfo.data != null) {

                        if (subscriberInfo.data.orderId != null && !TextUtils.isEmpty(subscriberInfo.data.orderId)) {
                            SubscriptionManager.setSubscriptionOrderId(activity, subscriberInfo.data.orderId);
                        }

                        if (subscriberInfo.data.expirationDate != null && !TextUtils.isEmpty(subscriberInfo.data.expirationDate)) {

                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

                            try {

                                Date date = dateFormat.parse(subscriberInfo.data.expirationDate.substring(0, 10).trim());
                                long timeInMilliseconds = date.getTime();
                                SubscriptionManager.setSubscriptionExpirationDate(activity, timeInMilliseconds);
                                Log.d("CheckSubscriberAfterLogin", "ExpDate: " +  subscriberInfo.data.expirationDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    final Calendar expirationDate = AccountManager.SubscriptionManager.getExpirationDate(activity);
                    Calendar today = Calendar.getInstance();
                    long daysBetween = Util.daysBetween(expirationDate, today);

                    if (daysBetween >= 35) {
                        SubscriptionManager.setSubscribed(activity, true);
                    }

                    // isExpired is true while the expiration lies in the future. Together with the
                    // tutorial not having been shown, this applies the default weather warnings.
                    // The flag is read from the static prefs as last assigned by any method.
                    if (isExpired(expirationDate) && !prefs.getBoolean(CodeOneConstants.TUTORIAL_DISPLAYED, false)) {
                        subscribeWeather(activity);
                    }

                    // When more than two years remain, another free year is posted.
                    if (AccountManager.getRemainingSubscriptionYears(activity) > 2) {
                        addOneYearFreeSubscription(activity);
                    }

                    // The preferences are reloaded here so the tutorial flag below is read from
                    // this activity's file.
                    prefs = activity.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE,
                            Context.MODE_PRIVATE);
                    prefsEditor = prefs.edit();

                    // On first login the tutorial is opened and the flag is committed before the
                    // activity finishes, so later logins go straight to the main screen.
                    if (!prefs.getBoolean(CodeOneConstants.TUTORIAL_DISPLAYED, false)) {

                        Intent intent = new Intent(activity, Tutorial.class);
                        activity.startActivity(intent);
                        prefsEditor.putBoolean(CodeOneConstants.TUTORIAL_DISPLAYED, true);
                        prefsEditor.commit();
                        activity.finish();

                    } else {

                        Intent intent = new Intent(activity, MainActivity.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            // CLEAR_TASK, available from Honeycomb on, removes the login screens
                            // from the back stack so Back does not return to them.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        } else {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        activity.startActivity(intent);
                        ErrorManager.hideLoginDialog();
                        activity.finish();
                    }
                } else {
                    ErrorManager.hideLoginDialog();
                    // Stays 0 when there is no response, which leads to the generic error branch.
                    int code = 0;
                    if (response != null) {
                        code = response.code();
                    }

                    // An HTTP 500 shows the not-at-this-time message with the " -12" suffix and
                    // leaves loginIssueLayout as it is. Every other failure shows the generic
                    // error and reveals the layout.
                    if (code == 500) {
                        String message = activity
                                .getString(R.string.error_not_at_this_time_message)
                                + " -12";
                        ErrorManager.showCustomMessageError(activity, activity
                                .getString(R.string.error_general_title), message, null);
                    } else {
                        ErrorManager.showRequestCouldNotBeCompletedAtThisTimeError(
                                activity, null);
                        loginIssueLayout.setVisibility(LinearLayout.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<SubscriptionInfo> call, Throwable t) {

                if (DEVELOPER_MODE) {
                    Log.d("POST Login Fail", "");
                    t.printStackTrace();
                }

                // A cancelled call is ignored, so the dialog stays as it was and no error is
                // shown.
                if (!call.isCanceled()) {
                    ErrorManager.hideLoginDialog();
                    ErrorManager
                            .showRequestCouldNotBeCompletedAtThisTimeError(activity, null);
                    loginIssueLayout.setVisibility(LinearLayout.VISIBLE);
                }
            }
        });
    }

    /**
     * Writes default warning codes. severe is always set to SV, TO and FF. marine always gets TS
     * and keeps any of the listed codes already stored. All other keys are left unchanged.
     */
    public static void subscribeWeather(final Activity activity) {
        SharedPreferenceSaver sharedPrefsSaver = PlatformSpecificImplementationFactory
                .getSharedPreferenceSaver(activity);

        prefs = activity.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        for (String warn : CodeOneConstants.SP_KEYS_WARNIGS) {
            Set<String> warnSet = new HashSet<String>();
            if (warn.equals("severe")) {
                warnSet.add("SV");
                warnSet.add("TO");
                warnSet.add("FF");
                String warnings = createPipeDelimitedString(warnSet);
                prefsEditor.putString(warn, warnings);
                // The false argument is passed straight through to the saver; its effect is
                // decided by the saver implementation.
                sharedPrefsSaver.savePreferences(prefsEditor, false);
            }
            if (warn.equals("marine")) {
                warnSet.add("TS");
                // Codes are found by substring search in the stored value, so a code counts as
                // present even when it is part of a longer token.
                String priorMarine = prefs.getString(warn, null);
                if (priorMarine != null) {
                    if (priorMarine.contains("SW")) {
                        warnSet.add("SW");
                    }
                    if (priorMarine.contains("SU")) {
                        warnSet.add("SU");
                    }
                    if (priorMarine.contains("LO")) {
                        warnSet.add("LO");
                    }
                    if (priorMarine.contains("MA")) {
                        warnSet.add("MA");
                    }
                    if (priorMarine.contains("SC")) {
                        warnSet.add("SC");
                    }
                    if (priorMarine.contains("SE")) {
                        warnSet.add("SE");
                    }
                    if (priorMarine.contains("RB")) {
                        warnSet.add("RB");
                    }
                    if (priorMarine.contains("SI")) {
                        warnSet.add("SI");
                    }
                }
                String warnings = createPipeDelimitedString(warnSet);
                prefsEditor.putString(warn, warnings);
                sharedPrefsSaver.savePreferences(prefsEditor, false);
            }
        }

    }

    /**
     * Joins the codes with "|" in the set's iteration order. For example, {"TS","SW"} gives
     * "TS|SW" or "SW|TS", and an empty set gives "".
     */
    private static String createPipeDelimitedString(Set<String> warnSet) {
        String warnings = "";
        for (String warning : warnSet) {
            if (!warnings.equals("")) {
                warnings = warnings + "|";
            }
            warnings = warnings + warning;
        }
        return warnings;
    }

    /**
     * Returns true only when the date is after the current moment, and false for a null date,
     * since the NullPointerException is caught.
     */
    private static boolean isExpired(Calendar date) {
        Calendar now = Calendar.getInstance();
        try {
            return date.after(now);
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Does nothing for a null activity or for an activity that is not a MainActivity. Otherwise it
     * swaps the content, rebuilds the drawer with false, and then runs the expiration check, in
     * that order.
     */
    public static void switchFragment(Fragment fragment, Activity activity) {
        if (activity == null) {
            return;
        }
        if (activity instanceof MainActivity) {

            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.switchContent(fragment);
            mainActivity.setupNavigationDrawer(false);
            mainActivity.checkExpiration();

        }
    }

}
