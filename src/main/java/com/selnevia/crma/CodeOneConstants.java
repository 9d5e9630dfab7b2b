/*
 * Holds the app-wide constants: build flags, the service base URIs, preference file and key names,
 * and the alert category keys. It also holds a static flag for whether a location prompt is in
 * progress, shared by every caller in the process. It formats UTC timestamps for the service. It
 * maps a warning's phenomena code to a localized title through two parallel arrays that are
 * scanned in order.
 */
package com.selnevia.crma;

import android.content.Context;

import com.selnevia.crma.util.WarningModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keys, settings and small helpers shared by the whole app.
 */
public class CodeOneConstants {
    /**
     * Follows the build type, so it is true only in debug builds.
     */
    public static final boolean DEVELOPER_MODE = BuildConfig.DEBUG;

    /**
     * Set from the build flavor, so it equals APPLICATION_LA_COUNTY only in a flavor of that name.
     */
    public static final String APPLICATION = BuildConfig.FLAVOR;
    public static final String APPLICATION_LA_COUNTY = "lacounty";
    public static final String LA_COUNTY_APP_DEVICE_ID_PREFIX = "LAC-";
    public static final String API_DEVICE_TYPE_ANDROID = "2";

    // The alert service; the system properties point a run at another host.
    public static final String MOBILE_SERVICE_BASE_URI = System.getProperty("crma.service.url", "http://127.0.0.1:8642/");
    /**
     * Both URIs are read once, when the class loads, so system properties set after that have no
     * effect. The state URI falls back to the base URI unless its own property is given.
     */
    public static final String MOBILE_SERVICE_BASE_URI_STATE = System.getProperty("crma.service.state.url", MOBILE_SERVICE_BASE_URI);

    public static final int SUCCESS = 200;
    public static final int TIMEOUT = 30000;
    /**
     * Read as meters, 8047 * METERS_TO_MILES is about 5.0 miles.
     */
    public static final int DEFAULT_RADIUS = 8047;
    /**
     * Multiply a distance in meters by this to get miles.
     */
    public static final double METERS_TO_MILES = 0.000621371;

    /**
     * Separate from SHARED_PREFERENCE_VEHICLE, so vehicle data and the other keys live in
     * different preference files.
     */
    public static final String SHARED_PREFERENCE_FILE = "CodeREDPreferences";
    public static final String SHARED_PREFERENCE_VEHICLE = "CodeREDVehicle";

    public static final String SP_KEY_HAS_ACTIVE_LOGIN = "hasActiveLogin";
    public static final String SP_KEY_HAS_SKIPPED_LOGIN = "hasSkippedLogin";
    public static final String SP_KEY_BUY_SUBSCRIPTION = "buySubscription";
    public static final String SP_KEY_DEVICE_TWO_MINUTES = "deviceTwoMinutes";
    public static final String SP_KEY_EASTER_EGG = "easterEgg";
    public static final String SP_KEY_EXP_DIALOG_SHOWN_TODAY = "expDialogShownToday";
    public static final String SP_KEY_LAST_ALERT_SUBSCRIPTION_COUNT = "lastAlertSubscriptionCount";
    public static final String SP_KEY_LOAD_DATE = "loadDate";
    public static final String SP_KEY_LOAD_HISTORY = "loadHistory";
    public static final String SP_KEY_PUSH_QUEUE = "pushQueue";
    public static final String SP_KEY_RUN_ONCE = "runOnce";
    public static final String SP_KEY_SAVED_LIST = "savedList";
    public static final String SP_KEY_SUBSCRIPTION_EXPIRATION_LEGACY_STRING = "subscriptionExpiration";
    public static final String SKIP_DIALOG_SHOW_COUNT = "skipDialogShowCount";
    public static final String TERMS_ACCEPTED = "termsAccepted";
    public static final String TUTORIAL_DISPLAYED = "tutorialDisplayed";
    public static final String UPDATE_MAP = "updateMap";
    public static final String PUSH_DETAILS_ACTIVITY = "pushDetailsActivity";

    public static final String PREFS_USERNAME = "username";
    public static final String PREFS_PASSWORD = "password";

    public static final String PURCHASE_SUCCESS = "purchaseSuccess";
    public static final String PURCHASE_TIME = "purchaseTime";
    public static final String PURCHASE_ORDER_ID = "purchaseOrderId";
    public static final String PURCHASE_SUBSCRIPTION_EXPIRATION = "purchaseSubscriptionExpiration";
    public static final String PURCHASE_SERVER_IS_AWARE = "purchaseServerIsAware";

    // Default-preference keys of the settings screen
    public static final String SPEAK_NOTIFICATIONS = "speakNotifications";
    public static final String CAR_MODE = "carMode";

    // Activity recognition
    public static final String IN_VEHICLE = "inVehicle";
    public static final String DETECTED = "detected";
    public static final String COUNT_STORED = "countStored";

    // The alert categories, as keyed in the plist and in the preferences
    public static final String[] SP_KEYS_WARNIGS = {"community", "severe", "wind", "heat", "airvisibility",
            "flood", "cold", "marine", "paranormal"};

    /**
     * Selects which of the three result lists a caller is working with.
     */
    public enum ResultType { GENERAL, NEARME, HISTORY }

    /**
     * A plain static field, so its value persists across activities until the process ends.
     */
    private static boolean askingLocation = false;

    public static boolean isAskingLocation() {
        return askingLocation;
    }

    public static void setAskingLocation(boolean asking) {
        askingLocation = asking;
    }

    /**
     * The current UTC time, as the service's Timestamp header takes it.
     */
    public static String getTimestamp() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The pattern writes a literal 'Z', so the zone must be UTC for that suffix to be true.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // Phenomena codes and their titles, matched in this order (longer codes before the ones they contain).
    private static final String[] PHENOMENA_CODES = {"ACIM", "CRE", "CRG", "AMB", "TEST", "SV", "TO", "FF", "TS",
            "EH", "FW", "HT", "CF", "FA", "FL", "HY", "LS", "AF", "AS", "DS", "DU", "FG", "SM", "ZF", "LO", "MA",
            "RB", "SC", "SE", "SI", "SU", "SW", "EW", "GL", "HF", "HI", "HU", "HW", "LW", "SR", "TI", "TR", "TY",
            "WI", "BW", "BS", "BZ", "EC", "FR", "FZ", "HS", "HZ", "IP", "IS", "LB", "LE", "SB", "SN", "UP", "WC",
            "WS", "WW", "ZR"};
    /**
     * Parallel to PHENOMENA_CODES: both hold 63 entries, and index i of one belongs to index i of
     * the other. Adding a code means inserting its title at the same index.
     */
    private static final int[] PHENOMENA_TITLES = {R.string.missing_person, R.string.codered_emergency,
            R.string.codered_community, R.string.amber_alert, R.string.codered_test, R.string.severe_weather,
            R.string.tornado, R.string.flash_flood, R.string.tsunami, R.string.excessive_heat, R.string.fire_weather,
            R.string.heat, R.string.coastal_flood, R.string.areal_flood, R.string.flood, R.string.hydrologic,
            R.string.lakeshore_flood, R.string.ashfall, R.string.air_stagnation, R.string.dust_storm,
            R.string.blowing_dust, R.string.dense_fog, R.string.dense_smoke, R.string.freezing_fog, R.string.low_water,
            R.string.marine, R.string.small_craft_bar, R.string.small_craft, R.string.haz_seas,
            R.string.small_craft_wind, R.string.high_surf, R.string.small_craft_haz, R.string.extreme_wind,
            R.string.gale, R.string.hurricane_force, R.string.inland_hurricane, R.string.hurricane, R.string.high_wind,
            R.string.lake_wind, R.string.storm, R.string.inland_tropical, R.string.tropical, R.string.typhoon,
            R.string.wind, R.string.brisk, R.string.blowing_snow, R.string.blizzard, R.string.extreme_cold,
            R.string.frost, R.string.freeze, R.string.heavy_snow, R.string.hard_freeze, R.string.sleet,
            R.string.ice_storm, R.string.lake_effect_blow, R.string.lake_effect, R.string.snow_blow, R.string.snow,
            R.string.ice_accretion, R.string.wind_chill, R.string.winter_storm, R.string.winter_weather,
            R.string.freezing_rain};

    /**
     * Sets the warning's localized title from its phenomena code; an unknown code reads as an emergency.
     */
    public static void convertPhenomenaTitleString(WarningModel.Warning warning, Context context) {
        // A null code is treated as empty, which matches no code and keeps the default title.
        String phenomena = warning.phenomena == null ? "" : warning.phenomena;
        // Used when nothing matches, for example an empty code or a lowercase "to", because
        // contains is case-sensitive.
        int title = R.string.codered_emergency;
        for (int i = 0; i < PHENOMENA_CODES.length; i++) {
            // This is a substring test, so "FF" inside a longer code also matches, at index 7,
            // flash_flood.
            if (phenomena.contains(PHENOMENA_CODES[i])) {
                title = PHENOMENA_TITLES[i];
                // The first match wins, so the result depends on array order: a code containing
                // both "SV" and "TO" gets severe_weather.
                break;
            }
        }
        // The string resolves through the given context, so it uses that context's current locale.
        warning.setPhenomenaTitle(context.getString(title));
    }
}
