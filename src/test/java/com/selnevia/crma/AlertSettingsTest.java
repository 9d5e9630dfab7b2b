/*
 * Checks the alert settings screens for a subscriber and for a guest. Each test signs up or skips,
 * opens alert settings through drawer position 3, and reads every category row as its name plus an
 * "N selected" count from the list adapter. Selections are stored as pipe-separated code strings
 * under per-category preference keys, and the local service's copy of this device's codes must
 * come to match them. Syncs are asynchronous, so code checks poll for up to 10 s. The class config
 * fixes the screen at 400 × 800 dp.
 */
package com.selnevia.crma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aerisweather.aeris.maps.AerisMapContainerView;
import com.aerisweather.aeris.maps.AerisMapView;
import com.aerisweather.aeris.tiles.AerisTile;
import com.selnevia.crma.Host.MyMapFragment;
import com.selnevia.crma.ui.MainActivity;
import com.selnevia.crma.ui.PushNotificationsDetail;
import com.selnevia.crma.ui.SettingsActivity;
import com.selnevia.crma.ui.fragments.PushNotificationFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import alertservice.AlertService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class AlertSettingsTest {
    /**
     * A new service is started before each test and stopped after it.
     */
    private AlertService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        service = AppDriver.startService();
        // The app's own preference file, which holds the per-category code strings such as
        // "marine".
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void subscriberSeesEveryCategoryAndDetailSavesAndSyncsCodes() throws Exception {
        MainActivity main = createAccount("fresh@example.com");
        PushNotificationFragment list = openAlertSettings(main);
        // A new subscriber starts with three severe codes and one marine code; every other
        // category starts at 0.
        assertEquals(Arrays.asList(row(main, R.string.codered_alerts, 0), row(main, R.string.severe_weather_warning, 3),
                row(main, R.string.wind_warning, 0), row(main, R.string.heat_warning, 0), row(main, R.string.air_visibility_warning, 0),
                row(main, R.string.flood_warning, 0), row(main, R.string.cold_warning, 0), row(main, R.string.marine_warning, 1)), rows(list));
        // Subscribers get no guest footer under the list.
        assertEquals(0, list.getListView().getFooterViewsCount());
        AppDriver.screenshot(main, "alert-settings");

        // Row 7 is the marine category, whose detail screen starts with only type 8 checked.
        PushNotificationsDetail detail = open(list, 7);
        ListView types = detail.findViewById(R.id.push_detail_list);
        assertEquals(Arrays.asList(8), checked(types));
        // Tapping type 0 adds it, so marine becomes "LO|TS". The service then holds the three
        // severe codes plus the two marine codes, five in all.
        shadowOf(types).performItemClick(0);
        assertEquals("LO|TS", prefs.getString("marine", null));
        assertTrue(AppDriver.waitFor(() -> codes(service).equals(set("SV", "TO", "FF", "LO", "TS")), 10000));

        detail.finish();
        AppDriver.settle(100);
        // Closing the detail updates the marine row's count to 2.
        assertEquals(row(main, R.string.marine_warning, 2), rows(list).get(7));
    }

    @Test
    public void guestSeesCommunityAndFooterEggAddsParanormalAndSelectAllSkipsWeather() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.skip_button).performClick();
        MainActivity main = (MainActivity) AppDriver.launchNext();
        PushNotificationFragment list = openAlertSettings(main);
        assertEquals(Arrays.asList(row(main, R.string.codered_alerts, 0)), rows(list));
        // Guests see the footer, and their only category is the community one.
        assertTrue(AppDriver.visibleTexts(main).contains(main.getString(R.string.footer_title)));
        assertEquals(Arrays.asList("Emergency", "Community", "Missing Person"), typeNames(list, 0));

        // A single header tap changes nothing.
        tapHeader(main, 1);
        assertEquals(Arrays.asList(row(main, R.string.codered_alerts, 0)), rows(list));
        // Four more taps add a "Paranormal (Free)" row, and the community detail gains "Amber
        // Alert" and "Test".
        tapHeader(main, 4);
        assertEquals(Arrays.asList(row(main, R.string.codered_alerts, 0), "Paranormal (Free) 0 selected"), rows(list));
        assertEquals(Arrays.asList("Emergency", "Community", "Missing Person", "Amber Alert", "Test"), typeNames(list, 0));
        PushNotificationsDetail community = open(list, 0);
        // Index 4 is "Test" in the community list above, and paranormal item 0 adds UFO, so the
        // service holds TEST and UFO.
        shadowOf((ListView) community.findViewById(R.id.push_detail_list)).performItemClick(4);
        community.finish();
        PushNotificationsDetail paranormal = open(list, 1);
        shadowOf((ListView) paranormal.findViewById(R.id.push_detail_list)).performItemClick(0);
        assertTrue(AppDriver.waitFor(() -> codes(service).equals(set("TEST", "UFO")), 10000));
        paranormal.finish();

        // Pauses 2.1 s, well beyond the 0.6 s tap spacing, before the five taps that follow.
        Thread.sleep(2100);
        // These five taps remove the Paranormal row and its preference. The service ends with no
        // codes at all, so TEST goes as well.
        tapHeader(main, 5);
        assertEquals(Arrays.asList(row(main, R.string.codered_alerts, 0)), rows(list));
        assertNull(prefs.getString("paranormal", null));
        assertTrue(AppDriver.waitFor(() -> codes(service).isEmpty(), 10000));

        // For a guest, select all picks only the three community codes and leaves the severe key
        // unset.
        optionsMenu(main).performIdentifierAction(R.id.push_select_all, 0);
        assertEquals(set("CRE", "CRG", "ACIM"), set(prefs.getString("community", "").split("\\|")));
        assertNull(prefs.getString("severe", null));
        assertTrue(AppDriver.waitFor(() -> codes(service).equals(set("CRE", "CRG", "ACIM")), 10000));
        AppDriver.settle(100);
        assertEquals(Arrays.asList(row(main, R.string.codered_alerts, 3)), rows(list));
    }

    @Test
    public void menuSelectsAllAndClearsAllAndSyncs() throws Exception {
        MainActivity main = createAccount("all@example.com");
        PushNotificationFragment list = openAlertSettings(main);
        Menu menu = optionsMenu(main);

        menu.performIdentifierAction(R.id.push_select_all, 0);
        AppDriver.settle(100);
        List<String> counts = new ArrayList<>();
        for (String row : rows(list)) {
            // The regex keeps only the number in front of " selected".
            counts.add(row.replaceAll(".* (\\d+) selected", "$1"));
        }
        // 3 + 3 + 13 + 3 + 7 + 5 + 16 + 9 = 59, the number of codes the service must then hold.
        assertEquals(Arrays.asList("3", "3", "13", "3", "7", "5", "16", "9"), counts);
        assertTrue(AppDriver.waitFor(() -> codes(service).size() == 59, 10000));

        menu.performIdentifierAction(R.id.push_clear_all, 0);
        AppDriver.settle(100);
        for (String row : rows(list)) {
            // The row text serves as the failure message.
            assertTrue(row, row.endsWith(" 0 selected"));
        }
        assertTrue(AppDriver.waitFor(() -> codes(service).isEmpty(), 10000));
    }

    @Test
    public void settingsScreenWritesTheKeysTheMapAndNotificationsRead() throws Exception {
        MainActivity main = createAccount("layers@example.com");
        // Drawer position 4 starts SettingsActivity.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(4);
        SettingsActivity settings = (SettingsActivity) AppDriver.launchNext();
        AppDriver.settle(100);
        ListView rows = settings.getListView();

        // Row 0 opens a choice dialog; item 2 is stored as "Satellite".
        shadowOf(rows).performItemClick(0);
        AppDriver.settle(100);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppDriver.settle(100);
        // Tapping rows 1, 2 and 4 turns on three check boxes; the assertions below find speak
        // notifications, car mode and vibrate on.
        shadowOf(rows).performItemClick(1);
        shadowOf(rows).performItemClick(2);
        shadowOf(rows).performItemClick(4);
        // Row 3 starts the system ringtone picker. receiveResult then hands back a chosen tone as
        // if the user had picked it.
        shadowOf(rows).performItemClick(3);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        AppDriver.settle(100);
        // Reopening the screen shows that the stored layer appears as its summary.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppDriver.settle(100);
        AppDriver.screenshot(reopened, "settings");

        // These settings live in the default shared preferences, not in the app's own file.
        SharedPreferences sys = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("Satellite", sys.getString("mapLayer", "None"));
        assertTrue(sys.getBoolean(CodeOneConstants.SPEAK_NOTIFICATIONS, false));
        assertTrue(sys.getBoolean(CodeOneConstants.CAR_MODE, false));
        assertTrue(sys.getBoolean("notifications_new_message_vibrate", false));
        assertEquals(tone.toString(), sys.getString("notifications_new_message_ringtone", ""));
        assertTrue(AppDriver.visibleTexts(reopened).contains("Satellite"));

        // Drawer position 1 returns to the map, which must draw the chosen layer. Layers load
        // asynchronously, hence the 20 s wait.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(1);
        AppDriver.settle(100);
        Activity map = ((MyMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getLocalActivityManager().getCurrentActivity();
        AerisMapView mapView = ((AerisMapContainerView) map.findViewById(R.id.mapView)).getAerisMapView();
        assertTrue(AppDriver.waitFor(() -> !mapView.getLayers().isEmpty(), 20000));
        assertEquals(AerisTile.SAT_GLOBAL_INFRARED.getCode(), mapView.getLayers().get(0).getLayerId());
    }

    /** Signs up a new account on the sign-in screen; it starts with the free month. */
    private MainActivity createAccount(String email) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.create_account_button).performClick();
        AppDriver.settle(100);
        ((EditText) main.findViewById(R.id.email)).setText(email);
        ((EditText) main.findViewById(R.id.password)).setText("secret1");
        ((EditText) main.findViewById(R.id.confirm_password)).setText("secret1");
        main.findViewById(R.id.create_button).performClick();
        // If phone state was requested, the test answers "denied" with request code 10, and
        // sign-up goes on without it.
        if (shadowOf(main).getLastRequestedPermission() != null) {
            main.onRequestPermissionsResult(10, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        }
        // Waits until the service holds the subscription and the device's starting codes.
        assertTrue(AppDriver.waitFor(() -> service.subscriptions().containsKey(email) && !codes(service).isEmpty(), 10000));
        return main;
    }

    private static PushNotificationFragment openAlertSettings(MainActivity main) {
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(3);
        AppDriver.settle(100);
        return (PushNotificationFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static Menu optionsMenu(MainActivity main) {
        // Rebuilds the options menu so it matches the fragment now shown.
        main.invalidateOptionsMenu();
        AppDriver.settle(100);
        return shadowOf(main).getOptionsMenu();
    }

    /** Each category row as shown: its name and its count. */
    private static List<String> rows(PushNotificationFragment list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row view is built with no view to reuse, so it reflects the adapter's
            // current data.
            View row = adapter.getView(i, null, list.getListView());
            rows.add(((TextView) row.findViewById(R.id.push_category_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.push_category_count)).getText());
        }
        return rows;
    }

    private static String row(Activity activity, int name, int count) {
        return activity.getString(name) + " " + count + " selected";
    }

    /** The warning type names the category's detail screen lists, in order. */
    private static List<String> typeNames(PushNotificationFragment list, int position) throws Exception {
        // Opens the detail screen, reads its items in order and closes it again.
        Activity detail = open(list, position);
        ListView types = detail.findViewById(R.id.push_detail_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            names.add((String) types.getAdapter().getItem(i));
        }
        detail.finish();
        return names;
    }

    /** Taps a category row and opens the detail screen it starts. */
    private static PushNotificationsDetail open(PushNotificationFragment list, int position) throws Exception {
        // Lets earlier changes settle before the tap, then launches the detail activity the tap
        // started.
        AppDriver.settle(100);
        shadowOf(list.getListView()).performItemClick(position);
        return (PushNotificationsDetail) AppDriver.launchNext();
    }

    private static List<Integer> checked(ListView types) {
        List<Integer> checked = new ArrayList<>();
        // Positions are collected in ascending order.
        for (int i = 0; i < types.getCount(); i++) {
            if (types.isItemChecked(i)) checked.add(i);
        }
        return checked;
    }

    /** The codes the service holds for this device. */
    private static Set<String> codes(AlertService service) {
        // Empty until the device has an id.
        String alerts = DeviceInfo.mUniqueId == null ? null : service.deviceAlerts().get(DeviceInfo.mUniqueId);
        // Both null and "" give an empty set; splitting "" would otherwise yield one empty code.
        return alerts == null || alerts.isEmpty() ? new HashSet<>() : set(alerts.split("\\|"));
    }

    private static Set<String> set(String... codes) {
        return new HashSet<>(Arrays.asList(codes));
    }

    /** Taps the alert settings header as a user does in the easter-egg sequence, 0.6 s apart. */
    private static void tapHeader(MainActivity main, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // Each tap is preceded by a 0.6 s sleep, so the spacing between taps matches that of a
            // real user.
            Thread.sleep(600);
            main.findViewById(R.id.push_settings_header).performClick();
        }
    }

}
