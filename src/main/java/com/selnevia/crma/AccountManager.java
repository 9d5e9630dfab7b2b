/*
 * Keeps account and subscription state in one private SharedPreferences file named by
 * CodeOneConstants, using static helpers only. Reads go straight to the preferences, and writes
 * build an Editor that is passed to the SharedPreferenceSaver from
 * PlatformSpecificImplementationFactory. The nested SubscriptionManager stores the purchase flag,
 * order id, purchase time and expiration time in milliseconds, and turns the stored times back
 * into Calendars or strings through Util.getFormattedDateString. Validity depends on the login
 * flags written by setSignedIn and on the skipped-login flag, so login state must be recorded
 * before a subscription can count as valid.
 */
package com.selnevia.crma;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selnevia.crma.location.utils.PlatformSpecificImplementationFactory;
import com.selnevia.crma.location.utils.base.SharedPreferenceSaver;
import com.selnevia.crma.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AccountManager {
    /**
     * Read once when the class initializes, and afterwards only used to decide whether failures
     * are logged or have stack traces printed.
     */
    private static boolean DEVELOPER_MODE = CodeOneConstants.DEVELOPER_MODE;

    /**
     * Groups the purchase and expiration helpers; every one of them opens the same preferences
     * file, so values written here are the ones read back by isSubscriptionValid and the map
     * builders.
     */
    public static class SubscriptionManager {
        public static void setSubscribed(Context mContext, boolean purchaseSuccess) {
            SharedPreferences mPreferences = mContext.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
            SharedPreferenceSaver saver = PlatformSpecificImplementationFactory.getSharedPreferenceSaver(mContext);
            SharedPreferences.Editor editor;
            editor = mPreferences.edit();
            // Recording a purchase result also resets the run-once flag, so code keyed on
            // SP_KEY_RUN_ONCE runs again after the subscription state changes.
            editor.putBoolean(CodeOneConstants.PURCHASE_SUCCESS, purchaseSuccess);
            editor.putBoolean(CodeOneConstants.SP_KEY_RUN_ONCE, false);
            // Putting null on an Editor removes the key, which clears the record of the expiration
            // dialog being shown today.
            editor.putString(CodeOneConstants.SP_KEY_EXP_DIALOG_SHOWN_TODAY, null);
            saver.savePreferences(editor, false);
        }

        public static boolean getSubscribed(Context mContext) {
            SharedPreferences mPreferences = mContext.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
            return mPreferences.getBoolean(CodeOneConstants.PURCHASE_SUCCESS, false);
        }

        public static void setFreeSubscriptionPurchaseDate(Context mContext, long time_in_ms) {
            SharedPreferences mPreferences = mContext.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
            SharedPreferenceSaver saver = PlatformSpecificImplementationFactory.getSharedPreferenceSaver(mContext);
            SharedPreferences.Editor editor;
            editor = mPreferences.edit();

            // Only the purchase time is written here; the stored expiration is left as it was.
            editor.putLong(CodeOneConstants.PURCHASE_TIME, time_in_ms);
            saver.savePreferences(editor, false);
        }


        // Sets both the purchase date AND expiration date
        public static void setSubscriptionPurchaseDate(Context mContext, long time_in_ms) {
            SharedPreferences mPreferences = mContext.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
            SharedPreferenceSaver saver = PlatformSpecificImplementationFactory.getSharedPreferenceSaver(mContext);
            SharedPreferences.Editor editor;
            editor = mPreferences.edit();

            // the year added here is overwritten by setTimeInMillis
            Calendar expiration_cal = Calendar.getInstance();
            expiration_cal.add(Calendar.YEAR, 1);
            expiration_cal.setTimeInMillis(time_in_ms);

            editor.putLong(CodeOneConstants.PURCHASE_TIME, time_in_ms);
            // Because setTimeInMillis replaces the calendar's time, the value stored here is
            // time_in_ms itself.
            editor.putLong(CodeOneConstants.PURCHASE_SUBSCRIPTION_EXPIRATION, expiration_cal.getTimeInMillis());
            saver.savePreferences(editor, false);
        }

        // Sets only expiration date, purchase date stays the same
        public static void setSubscriptionExpirationDate(Context context, long time_in_ms) {
            SharedPreferences mPreferences = context.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
            // Users who skipped login never get an expiration stored, and the else branch only
            // logs, and only in developer mode.
            if(CodeOneConstants.SHARED_PREFERENCE_FILE != null && context != null && !mPreferences.getBoolean(CodeOneConstants.SP_KEY_HAS_SKIPPED_LOGIN, false)){
                SharedPreferences.Editor editor;
                editor = mPreferences.edit();
                SharedPreferenceSaver saver = PlatformSpecificImplementationFactory.getSharedPreferenceSaver(context);
                // the year added here is overwritten by setTimeInMillis
                Calendar expiration_cal = Calendar.getInstance();
                expiration_cal.add(Calendar.YEAR, 1);
                expiration_cal.setTimeInMillis(time_in_ms);
                Log.d("setSubscription.AccountManager", "ExpirationDate:" + expiration_cal);
                editor.putLong(CodeOneConstants.PURCHASE_SUBSCRIPTION_EXPIRATION, expiration_cal.getTimeInMillis());
                saver.savePreferences(editor, false);
            }else{
                if(DEVELOPER_MODE){
                    Log.d("AccountManager", "SHARED_PREFERENCE_FILE = null");
                }
            }
        }

        public static void setSubscriptionOrderId(Context mContext, String orderId) {
            SharedPreferences mPreferences = mContext.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
            SharedPreferenceSaver saver = PlatformSpecificImplementationFactory.getSharedPreferenceSaver(mContext);
            SharedPreferences.Editor editor;
            editor = mPreferences.edit();

            editor.putString(CodeOneConstants.PURCHASE_ORDER_ID, orderId);
            saver.savePreferences(editor, false);
        }

        public static String getSubscriptionOrderId(Context mContext) {
            SharedPreferences mPreferences = mContext.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
            // An order id that was never stored comes back as an empty string, not null.
            return mPreferences.getString(CodeOneConstants.PURCHASE_ORDER_ID, "");
        }

        public static String getExpirationDateString(Context context) {
            SharedPreferences mPreferences = context.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
            long time_in_ms = mPreferences.getLong(CodeOneConstants.PURCHASE_SUBSCRIPTION_EXPIRATION, 0);
            // A missing expiration is read as 0, so the string shows the formatted epoch time
            // instead of failing.
            return Util.getFormattedDateString(time_in_ms);
        }

        public static Calendar getPurchaseDate(Context mContext) {
            try {
                SharedPreferences mPreferences = mContext.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
                long time_in_ms = mPreferences.getLong(CodeOneConstants.PURCHASE_TIME, 0);
                Calendar cal = Calendar.getInstance();
                // Round-tripping through a string parsed with minute precision drops the seconds
                // and milliseconds from the stored time. It returns null if the string does not
                // match the pattern, so callers must be ready for null.
                cal.setTime(new SimpleDateFormat("MM/dd/yyyy hh:mm a", java.util.Locale.ENGLISH).parse(Util.getFormattedDateString(time_in_ms)));
                return cal;
            } catch (java.text.ParseException e) {
                if (CodeOneConstants.DEVELOPER_MODE) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public static Calendar getExpirationDate(Context mContext) {
            try {
                long time_in_ms = 0;
                SharedPreferences mPreferences = null;
                // A null context leaves time_in_ms at 0, so the result is the epoch time and no
                // exception is thrown.
                if(mContext != null) {
                    mPreferences = mContext.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
                    time_in_ms = mPreferences.getLong(CodeOneConstants.PURCHASE_SUBSCRIPTION_EXPIRATION, 0);

                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(new SimpleDateFormat("MM/dd/yyyy hh:mm a", java.util.Locale.ENGLISH).parse(Util.getFormattedDateString(time_in_ms)));
                Log.d("GET", "ExpirationDate: " + cal);
                return cal;
            } catch (java.text.ParseException e) {
                if (DEVELOPER_MODE) {
                    e.printStackTrace();
                }
            }
            // If parsing fails, the current time is returned, so an unsubscribed user's expiration
            // is never after now and isSubscriptionValid reports false.
            return Calendar.getInstance();
        }

        public static boolean isServerAwareOfPurchase(Context mContext) {
            SharedPreferences mPreferences = mContext.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
            return mPreferences.getBoolean(CodeOneConstants.PURCHASE_SERVER_IS_AWARE, false);
        }

        public static Map<String, String> getAllSubscriptionInfo(Context mContext) {
            SharedPreferences mPreferences = mContext.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
            String orderId = SubscriptionManager.getSubscriptionOrderId(mContext);

            // Missing times default to 0, so the map always has all three keys even before any
            // purchase is stored.
            String purchaseDate = Util.getFormattedDateString(mPreferences.getLong(CodeOneConstants.PURCHASE_TIME, 0));
            String subscriptionExpirationDate = Util.getFormattedDateString(mPreferences.getLong(CodeOneConstants.PURCHASE_SUBSCRIPTION_EXPIRATION, 0));
            Map<String, String> subscriptionInfo = new HashMap<>();

            subscriptionInfo.put("orderId", orderId);
            subscriptionInfo.put("purchaseDate", purchaseDate);
            subscriptionInfo.put("expirationDate", subscriptionExpirationDate);

            return subscriptionInfo;
        }

        /**
         * Builds the same three keys as getAllSubscriptionInfo, so callers can treat both maps
         * alike. The order id is made unique by the current millisecond count, and the expiration
         * is a fixed far-future date string.
         */
        public static Map<String, String> createFreeSubscriptionInfo(Context mContext) {
            Calendar now = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");

            String subscriptionPurchaseDate = dateFormat.format(now.getTime());
            String subscriptionOrderId = "AUTO-RENEWAL-" + now.getTimeInMillis();
            String subscriptionExpirationDate = "01/01/9999 12:00 AM";

            Map<String, String> subscriptionInfo = new HashMap<>();
            subscriptionInfo.put("orderId", subscriptionOrderId);
            subscriptionInfo.put("purchaseDate", subscriptionPurchaseDate);
            subscriptionInfo.put("expirationDate", subscriptionExpirationDate);

            return subscriptionInfo;
        }

        /**
         * Both login checks come first: a skipped login or a missing active login returns false
         * before any dates are read.
         */
        public static boolean isSubscriptionValid(Context mContext) {
            SharedPreferences mPreferences = mContext.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);

            // only an active, non-skipped login can have a valid subscription
            if (mPreferences.getBoolean(CodeOneConstants.SP_KEY_HAS_SKIPPED_LOGIN, false)
                    || !mPreferences.getBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, false)) {
                return false;
            }

            Calendar expirationDate = SubscriptionManager.getExpirationDate(mContext);
            Calendar purchaseDate = null;
            // For a recorded purchase, validity means the stored expiration falls after the stored
            // purchase time; otherwise it means the expiration falls after the current moment.
            if (SubscriptionManager.getSubscribed(mContext)) {
                purchaseDate = SubscriptionManager.getPurchaseDate(mContext);
                return expirationDate.after(purchaseDate);
            } else {
                Calendar now = Calendar.getInstance();
                try {
                    return expirationDate.after(now);
                } catch (NullPointerException e) {
                    return false;
                }
            }
        }

    }

    public static void setSignedIn(Context context, boolean hasSuccessfulLogin) {
        SharedPreferences mPreferences = context.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        SharedPreferenceSaver saver = PlatformSpecificImplementationFactory.getSharedPreferenceSaver(context);
        SharedPreferences.Editor editor = mPreferences.edit();

        // This flag is one of the two gates checked at the start of isSubscriptionValid.
        editor.putBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, hasSuccessfulLogin);

        saver.savePreferences(editor, false);
    }

    public static boolean isSignedIn(Context context) {
        SharedPreferences mPreferences = context.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        boolean hasSuccessfulLogin;

        // Has the user has successfully logged in before? Or Skipped Login?
        hasSuccessfulLogin = mPreferences.getBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, false);
        // When the key is missing, writing false stores it explicitly, so later reads find a saved
        // value and not only the default.
        if (!hasSuccessfulLogin) {
            setSignedIn(context, false);
        }

        return hasSuccessfulLogin;
    }

    public static boolean isEasterEggEnabled(Context mContext) {
        SharedPreferences mPreferences = mContext.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        return mPreferences.getBoolean(CodeOneConstants.SP_KEY_EASTER_EGG, false);

    }

    public static int getRemainingSubscriptionYears(Context mContext) {
        // Only the first 10 characters of the formatted expiration are kept, so the time of day
        // plays no part in the year count.
        String dateStr = AccountManager.SubscriptionManager.getExpirationDateString(mContext).substring(0, 10); // keep only the MM/dd/yyyy part
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        Date date;
        Date now;
        long timeDiff = 0;
        int years = 0;

        try {
            date = sdf.parse(dateStr);
            now = Calendar.getInstance().getTime();
            timeDiff = date.getTime() - now.getTime();
            // Integer division truncates at each step. For an expiration 400 days ahead, the
            // difference is 34,560,000,000 ms, which becomes 576,000,000, then 9,600,000, then
            // 400,000, then 1095, then 1 year. Negative differences truncate toward zero, so an
            // expiration less than a year past gives 0.
            years = (int) (((timeDiff / 60 / 60 / 24 / 365) / 1000));
        } catch (Exception e) {
            if (DEVELOPER_MODE) {
                e.printStackTrace();
            }
        }
        return years;
    }

}
