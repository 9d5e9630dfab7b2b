/*
 * Builds and reports this device's identity, model, OS release, push token, last known coordinates
 * and warning radius, and tracks the user's subscription and login flags kept in shared
 * preferences. Constructing it with a Context runs init, which fills the shared static fields that
 * getInfoData later reads. updateLocation copies coordinates into those fields and sends the map
 * either to the logged-in device endpoint or to the guest state endpoint. When the logged-in
 * update is rejected, prepareToLogin and relogin log in once with the stored, decrypted
 * credentials and then call updateLocation again. Every finished report broadcasts a local intent
 * that tells the location service to stop.
 */
package com.selnevia.crma;

import static com.selnevia.crma.CodeOneConstants.*;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selnevia.crma.location.utils.PlatformSpecificImplementationFactory;
import com.selnevia.crma.location.utils.base.SharedPreferenceSaver;
import com.selnevia.crma.util.ApiResponse;
import com.selnevia.crma.util.CodeRED;
import com.selnevia.crma.util.Crypto;
import com.selnevia.crma.util.RetrofitAdapter;
import com.selnevia.crma.util.Util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceInfo {
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Static, so the last Context passed to any constructor is shared by every instance, including
     * ones built with the no-argument constructor.
     */
    private static Context               mContext;
    public String             mModel     = null;
    public String             mModelName = null;
    public String             mSDKVersion = null;

    /**
     * Static and cached: once set, getUuid returns it unchanged, so the identifier stays stable
     * for the life of the process.
     */
    public static String       mUniqueId;
    /**
     * Cached by getSubscriptionExpiration; once non-null it is never re-read from preferences.
     */
    public static Date         mSubscriptionExpiration;
    public static boolean      mIsSubscriber;

    /**
     * Holds 5 until getRadius runs and replaces it with the converted preference value.
     */
    public static int mRadius = 5;

    /**
     * Defaults to zero and keeps the previous fix when updateLocation gets a null Location, so
     * reports can carry stale or zero coordinates.
     */
    public static Double       mLongitude  = 0.00;
    public static Double       mLatitude   = 0.00;

    /** Set once this report has logged in again, so a second rejection does not start another relogin. */
    private boolean mRelogged;

    public DeviceInfo() {
    }

    /**
     * Stores the context before init, because every lookup in init reads preferences or system
     * services through mContext.
     */
    public DeviceInfo(Context context) {
        mContext = context;
        init();
    }

    /**
     * Must run after mContext is set; the order matters because getUuid returns the cached static
     * id when one exists.
     */
    private void init() {
        mUniqueId               = getUuid(mContext);

        if (APPLICATION_LA_COUNTY == CodeOneConstants.APPLICATION) {
            // The contains check stops the prefix being added twice, since the cached static id
            // already carries it when a second instance is built.
            if (!mUniqueId.contains(LA_COUNTY_APP_DEVICE_ID_PREFIX)) {
                mUniqueId = LA_COUNTY_APP_DEVICE_ID_PREFIX + mUniqueId;
            }
        }

        mModel                  = getModel();
        mModelName              = getModelName();
        mSDKVersion             = getSDK();
        mRadius                 = getRadius();
        mIsSubscriber           = isSubscriber();
        mSubscriptionExpiration = getSubscriptionExpiration();
    }

    /**
     * Reads the stored radius, or DEFAULT_RADIUS when none is saved, scales it by METERS_TO_MILES
     * and caches the result in the static mRadius.
     */
    public int getRadius() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        int radius = settings.getInt("warningRadius", DEFAULT_RADIUS);

        //<---Converting unit of the radius
        double tempRadius = radius * CodeOneConstants.METERS_TO_MILES;
        // The int cast truncates toward zero, so a scaled value of 4.9 becomes 4 and any value
        // under 1 becomes 0.
        mRadius = (int)tempRadius;

        return mRadius;
    }

    /**
     * Returns the cached date when present; otherwise it prefers the legacy string preference over
     * the epoch value, and returns null when neither exists or parsing fails.
     */
    public Date getSubscriptionExpiration() {
        try {
            if (mSubscriptionExpiration == null) {
                SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCE_FILE, 0);

                // First try to get date formatted as a string.
                // If we have one, then we need to convert it
                final String expirationDateSP = sp.getString(SP_KEY_SUBSCRIPTION_EXPIRATION_LEGACY_STRING, null);
                if (expirationDateSP != null) {
                    // The stored string is first rewritten to the local display pattern by
                    // getFormattedDateString and then parsed with the default-locale short
                    // date/time format.
                    mSubscriptionExpiration = DateFormat.getInstance().parse(getFormattedDateString(expirationDateSP));
                    return mSubscriptionExpiration;
                }

                // If we didn't get a date string, we try getting epoch time
                final long expirationEpochTime = sp.getLong(PURCHASE_SUBSCRIPTION_EXPIRATION, 0);
                // Zero is the getLong default, so it means no epoch time was saved and the field
                // stays null.
                if (expirationEpochTime != 0) {
                    mSubscriptionExpiration = DateFormat.getInstance().parse(Util.getFormattedDateString(expirationEpochTime));
                }
            }
        } catch (ParseException e) {
            // A parse failure leaves mSubscriptionExpiration unchanged, so the method returns null
            // on a first load.
            e.printStackTrace();
        }

        return mSubscriptionExpiration;
    }

    /**
     * Reads the field directly rather than the getter, so it only sees a date that init or an
     * earlier getSubscriptionExpiration call has loaded.
     */
    public boolean isSubscriptionExpired() {
        boolean isSubscriptionExpired = false;

        if (isSubscriber() && mSubscriptionExpiration != null) {
            Date today = new Date();
            // Expired only when now is strictly after the expiration instant; equal instants count
            // as still active.
            isSubscriptionExpired = today.compareTo(mSubscriptionExpiration) > 0;
        }

        return isSubscriptionExpired;
    }

    /**
     * Re-reads the purchase flag on every call, so the static mIsSubscriber reflects the latest
     * stored value.
     */
    public boolean isSubscriber() {
        SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCE_FILE, 0);
        mIsSubscriber = sp.getBoolean(PURCHASE_SUCCESS, false);
        return mIsSubscriber;
    }

    private String getUuid(Context context) {
        // If we have a stored value, let's return that
        if(mUniqueId != null && !mUniqueId.isEmpty()) {
            // A non-empty cached id short-circuits all lookups, including the permission check.
            return mUniqueId;
        }

        String uuid = null;

        // The IMEI path is tried only with READ_PHONE_STATE granted; without it the code goes
        // straight to ANDROID_ID.
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager  = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            //<---Android 8.0 and above use getImei
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Values from this branch are returned as-is; only the fallback identifiers below
                // are hashed.
                uuid = telephonyManager.getDeviceId();
            } else {
                try {
                    uuid = telephonyManager.getImei();
                } catch (SecurityException e) {
                    Log.e("Error", e.getMessage());
                }
            }
        }

        // If IMEI from phone fails for some reason, get ANDROID_ID
        if (uuid == null  || uuid.isEmpty()) {
            // Reached when the permission is missing, the lookup threw, or it returned null or an
            // empty string.
            uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // If ANDROID_ID is still null, get a timestamp instead
            uuid = (uuid == null) ? "unknown_device_id" + new Date().getTime() : uuid;

            // Also try to SHA it
            String hashedUuid = null;
            try {
                hashedUuid = SHA256(uuid);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // A successful hash yields 64 lowercase hex characters; if hashing throws, the raw
            // identifier is kept.
            uuid = hashedUuid != null ? hashedUuid : uuid;
        }

        return uuid;
    }

    /**
     * Fills the field from the build constants only on first use; getModelName and getSDK follow
     * the same lazy pattern.
     */
    private String getModel() {
        if (mModel == null) {
            mModel = android.os.Build.MODEL;
        }
        return mModel;
    }

    public String getModelName() {
        if (mModelName == null) {
            mModelName = android.os.Build.PRODUCT;
        }
        return mModelName;
    }

    public String getSDK() {
        if (mSDKVersion == null) {
            mSDKVersion = android.os.Build.VERSION.RELEASE;
        }
        return mSDKVersion;
    }
    
    /**
     * Builds the request fields from the current field values; it does not refresh them, so init
     * and any coordinate update must run first.
     */
    public Map <String, String> getInfoData() {

        SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);

        Map<String,String> map = new HashMap<String,String>();
        map.put("DeviceID", mUniqueId);
        map.put("Model", mModel);
        map.put("DeviceTypeID", API_DEVICE_TYPE_ANDROID);

        map.put("SDKVersion", mSDKVersion);
        // Falls back to an empty string when no registration id has been stored yet.
        map.put("PushToken", sp.getString(DeviceInfo.PROPERTY_REG_ID, ""));
        map.put("Latitude", String.valueOf(mLatitude));
        map.put("Longitude", String.valueOf(mLongitude));
        map.put("Radius", String.valueOf(mRadius));

        return map;
    }

    /**
     * The check is done by reading from the shared preferences.
     * @param activity, The activity in which the check is being performed, required for shared preferences
     * @return True if user has logged in or skipped
     */
    public static boolean isUserLoggedInOrSkipped(Activity activity) {

        SharedPreferences sp = activity.getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);

        // The user counts as logged in or otherwise as having skipped the login
        boolean isLoggedin = sp.getBoolean(SP_KEY_HAS_ACTIVE_LOGIN, false);
        boolean skippedLogin = sp.getBoolean(SP_KEY_HAS_SKIPPED_LOGIN, false);

        Log.d("isLoggedin", "LOGGED" + String.valueOf(isLoggedin));
        Log.d("skippedLogin", "SKIPPED" + String.valueOf(skippedLogin));

        if ( skippedLogin || isLoggedin) {
            return true;
        }

        return false;
    }

    public static boolean isUserLoggedIn(Context context) {

        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);

        // Only an active login counts here
        return sp.getBoolean(SP_KEY_HAS_ACTIVE_LOGIN, false);
    }

    /**
     * Returns true when the active network or any one of the mobile, Wi-Fi or WiMAX networks
     * reports connected; a missing ConnectivityManager gives false.
     */
    public static boolean getDataConnection(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return connManager != null && (
                (connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().isConnected()) ||
                (connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) ||
                (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) ||
                (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected()));
    }
    
    /**
     * Hashes the text with SHA-256 and returns the digest as lowercase hexadecimal.
     */
    public static String SHA256 (String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // ISO-8859-1 encodes each char as exactly one byte, so text.length() equals the byte count
        // being hashed.
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        byte[] sha256hash = md.digest();

        return convertToHex(sha256hash);
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first, so a 32-byte digest yields
     * 64 characters.
     */
    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The unsigned shift and mask isolate the high nibble even for negative bytes; for
            // byte 0xA3 this gives 10, written as 'a'.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // Runs exactly twice per byte: the check compares 0 then 1 against 1, so the second
            // pass writes the low nibble, 3 in the 0xA3 example, giving "a3".
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                // Prepares the low nibble for the second pass.
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }
    
    /**
     * With isForced false, the report is skipped unless Util.shouldUpdateDeviceInfo allows it; the
     * relogin paths pass true so their follow-up report always goes out.
     */
    public void updateLocation(final Context context, Location location, boolean isForced) {
        // Prefers the stored context and falls back to the argument when no instance has set one.
        if (!Util.shouldUpdateDeviceInfo(mContext == null ? context : mContext) && !isForced) {
            stopLocationUpdateService();
            return;
        }

        // A null location keeps the previous coordinates instead of clearing them.
        if (location != null) {
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
        }

        Map<String, String> data = getInfoData();

        // The active-login flag picks the endpoint; after resetLoggedIn clears it, a forced call
        // takes the guest path.
        if(isUserLoggedIn(context)) {
            updateLoggedInDevice(data, location, context);
        } else {
            // If not logged in, we should update the guest user device
            updateStateDevice(data);
        }
    }

    /**
     * Sends the broadcast through mContext, so a Context must have been stored by the constructor
     * first.
     */
    private void stopLocationUpdateService() {
        Intent i = new Intent("LOCATION_UPDATED_BROADCAST_KEY");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    /**
     * The LA County build sends to the state base URI with updateStateDeviceInfo; every other
     * build uses the main service URI.
     */
    private void updateLoggedInDevice(Map<String, String> data, final Location location, final Context context) {
        Call<ResponseBody> call;

        if(APPLICATION == APPLICATION_LA_COUNTY) {
            call = RetrofitAdapter.getRetroInterface(MOBILE_SERVICE_BASE_URI_STATE).updateStateDeviceInfo(CodeOneConstants.getTimestamp(), APPLICATION, data.get("DeviceID"), data.get("Model"), data.get("DeviceTypeID"), data.get("SDKVersion"), data.get("PushToken"), data.get("Latitude"), data.get("Longitude"), data.get("Radius"));
        } else {
            call = RetrofitAdapter.getRetroInterface(MOBILE_SERVICE_BASE_URI).updateDeviceInfo(CodeOneConstants.getTimestamp(), APPLICATION, data.get("DeviceID"), data.get("Model"), data.get("DeviceTypeID"), data.get("SDKVersion"), data.get("PushToken"), data.get("Latitude"), data.get("Longitude"), data.get("Radius"));
        }

        // The request runs asynchronously, so the callbacks below run after this method returns.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Any non-success code, not only an authentication failure, triggers a relogin
                // attempt with the stored credentials, once per report.
                if(response == null || response.code() != SUCCESS) {

                    // The update was rejected, so log in again with the stored credentials
                    String []loginCreds = mRelogged ? null : prepareToLogin(context, location);
                    if(loginCreds != null) {
                        relogin(context, location, loginCreds[0], loginCreds[1]);
                    }

                } else {
                    Log.e("EndlessService", "Location: Device Location Sent");
                }

                // Runs after every response, rejected or not, so the location service is told to
                // stop even while a relogin is in flight.
                stopLocationUpdateService();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {

                // A cancelled call skips the relogin; other transport failures are handled like a
                // rejected response.
                if (!call.isCanceled()) {
                    String []loginCreds = mRelogged ? null : prepareToLogin(context, location);
                    if(loginCreds != null) {
                        relogin(context, location, loginCreds[0], loginCreds[1]);
                    }
                }

                stopLocationUpdateService();
            }
        });
    }

    /**
     * Reports the device as a guest to the state endpoint; the outcome only affects debug logging,
     * and no relogin is attempted.
     */
    private void updateStateDevice(Map<String, String> data) {
        Call<ResponseBody> call;

        call = RetrofitAdapter.getRetroInterface(MOBILE_SERVICE_BASE_URI_STATE).updateDeviceInfoStateAPI(CodeOneConstants.getTimestamp(), APPLICATION, data.get("DeviceID"), data.get("Model"), data.get("DeviceTypeID"), data.get("SDKVersion"), data.get("PushToken"), data.get("Latitude"), data.get("Longitude"), data.get("Radius"));

        // Both callbacks end with the stop broadcast, so the service stops whether the report
        // succeeded or not.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if(DEVELOPER_MODE) {
                    Log.d("Successful update", "success");
                }

                stopLocationUpdateService();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if(DEVELOPER_MODE) {
                    Log.d("POST", "Update Device FAILURE");
                }

                stopLocationUpdateService();
            }
        });
    }

    /**
     * Returns the decrypted username and password, or null after dropping to guest mode when
     * either is missing or fails to decrypt.
     */
    private String[] prepareToLogin(Context context, Location location) {

        String username = getUsername(context);
        String password = getPassword(context);

        if (username != null && password != null) {
            // Clears the shared HTTP client before the login call; relogin installs a new one on
            // success.
            CodeRED.getInstance().setOkClient(null);

            return new String[]{username, password};
        }

        // No credentials, reset the login state and return null
        resetLoggedIn(context);
        // With the login flag now false, this forced call goes to the guest endpoint, which never
        // relogs in, so the recursion ends there.
        updateLocation(context, location, true);
        return null;
    }

    /**
     * Logs in with the given credentials and then resends the device report, either as the
     * logged-in user or, on failure, as a guest.
     */
    private void relogin(final Context context, final Location location, String username, String password) {
        // Set before the call is queued so a second rejected report from this instance cannot
        // start another login, which bounds the retry to one.
        mRelogged = true;
        Call<ApiResponse> call = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI).login(CodeOneConstants.getTimestamp(), CodeOneConstants.APPLICATION, username, password);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Success requires a response body whose code equals SUCCESS; a null body or any
                // other code takes the else branch.
                if (response != null && response.body() != null && response.body().code == SUCCESS) {
                    // Keep the logged-in client and update device info

                    CodeRED.getInstance().setOkClient(RetrofitAdapter.getOkClient());
                    // Mark user as logged in
                    SharedPreferences sp = context.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
                    sp.edit().putBoolean(SP_KEY_HAS_ACTIVE_LOGIN, true).apply();

                    // Resends as a logged-in device; if that is rejected again, mRelogged makes
                    // the callbacks skip another login.
                    updateLocation(context, location, true);
                } else {
                    // A refused login clears the flag, so the forced resend goes through the guest
                    // endpoint.
                    resetLoggedIn(context);
                    updateLocation(context, location, true);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable throwable) {

                // A cancelled login does nothing; any other failure drops to guest mode and
                // resends.
                if (!call.isCanceled()) {
                    resetLoggedIn(context);
                    updateLocation(context, location, true);
                }
            }
        });
    }

    /**
     * Only the active-login flag is cleared; the stored credentials stay in place.
     */
    private void resetLoggedIn(Context context) {
        // Reset logged in state
        SharedPreferences.Editor editor = context.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE).edit();
        SharedPreferenceSaver spSaver = PlatformSpecificImplementationFactory.getSharedPreferenceSaver(context);

        editor.putBoolean(SP_KEY_HAS_ACTIVE_LOGIN, false);
        // The edit is committed through the platform-specific saver instead of calling apply or
        // commit here.
        spSaver.savePreferences(editor, false);
    }

    /**
     * Returns null when no encrypted username is stored or decryption throws; the error is printed
     * only in developer mode.
     */
    private String getUsername(Context context) {
        SharedPreferences sp = context.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        String username = null;
        String encryptedUsername;

        try {
            encryptedUsername = sp.getString(PREFS_USERNAME, null);

            if (encryptedUsername != null) {
                // The stored value is ciphertext; the same key is used for the password in
                // getPassword.
                username = Crypto.decrypt("YOUR_CREDENTIALS_KEY", encryptedUsername);
            }
        } catch (Exception e) {
            if (DEVELOPER_MODE) {
                e.printStackTrace();
            }

            // Any decryption failure counts as missing credentials, which makes prepareToLogin
            // reset the login.
            username = null;
        }

        return username;
    }

    /**
     * Mirrors getUsername for PREFS_PASSWORD, with the same null-on-absence and null-on-error
     * rules.
     */
    private String getPassword(Context context) {
        SharedPreferences sp = context.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        String password = null;
        String encryptedPassword;

        try {
            encryptedPassword = sp.getString(CodeOneConstants.PREFS_PASSWORD, null);

            if (encryptedPassword != null) {
                password = Crypto.decrypt("YOUR_CREDENTIALS_KEY", encryptedPassword);
            }
        } catch (Exception e) {
            if (DEVELOPER_MODE) {
                e.printStackTrace();
            }

            password = null;
        }

        return password;
    }

    /**
     * Converts a UTC timestamp in yyyy-MM-dd'T'HH:mm:ss with or without milliseconds into
     * MM/dd/yyyy hh:mm a in the device time zone.
     */
    private String getFormattedDateString(String dateString) {
        try {
            // Parsing uses UTC and formatting uses the default zone, so a time of 18:30 UTC on a
            // device five hours behind UTC is written as 01:30 PM.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
            TimeZone timeZoneDefault = TimeZone.getDefault();
            sdf.setTimeZone(timeZoneUTC);

            SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
            displayFormat.setTimeZone(timeZoneDefault);
            // Any input without a millisecond part throws ParseException here and is retried
            // below.
            dateString = displayFormat.format(sdf.parse(dateString));
        } catch (ParseException e) {
            // Fall back to the format without milliseconds
            try {
                // Second attempt with the same conversion, but the pattern has no millisecond
                // field.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
                TimeZone timeZoneDefault = TimeZone.getDefault();
                sdf.setTimeZone(timeZoneUTC);

                SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
                displayFormat.setTimeZone(timeZoneDefault);
                dateString = displayFormat.format(sdf.parse(dateString));
            } catch (ParseException e1) {}
        }

        // If both patterns fail, the original string comes back unchanged.
        return dateString;
    }
}
