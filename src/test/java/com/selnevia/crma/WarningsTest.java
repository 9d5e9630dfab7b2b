/*
 * Tests the Near me list, the warning detail screen, WarningModel time parsing and Util geometry
 * parsing against an AlertService started before each test and stopped after it. The static
 * helpers drive the app as a user would. guest and skip get past the sign-in screen,
 * reportLocation registers the device through LocationUpdateService, and open picks a drawer
 * section. content then fetches the fragment shown, and rows reads what a list would show. Other
 * tests in the package can reuse these helpers.
 */
package com.selnevia.crma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selnevia.crma.location.LocationUpdateService;
import com.selnevia.crma.ui.MainActivity;
import com.selnevia.crma.ui.WarningDetailActivity;
import com.selnevia.crma.util.Util;
import com.selnevia.crma.util.WarningModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import alertservice.AlertService;

/** Near me and the warning detail (the map and history are in MapTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarningsTest {
    private AlertService service;

    @Before
    public void setUp() {
        service = AppDriver.startService();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void nearMeListsNearbyWarningsNewestFirstOpensRemovesAndKeepsTheList() throws Exception {
        MainActivity main = guest();
        reportLocation(34.05, -118.25);
        // Reporting a location makes the app register the device. The list is only fetched after
        // the service knows the device's id.
        assertTrue(AppDriver.waitFor(() -> service.devices().containsKey(DeviceInfo.mUniqueId), 15000));

        // Section 0 of the drawer is Near me. Three rows are expected from the service for this
        // location.
        open(main, 0);
        ListView list = content(main).getView().findViewById(android.R.id.list);
        assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 15000));
        AppDriver.settle(500);
        AppDriver.screenshot(main, "warnings-near-me");
        assertEquals(Arrays.asList("Test Alert", "Amber Alert", "Emergency Alert"), rows(list, R.id.warning_item_title));
        // The newest warning comes first and is dated today, shown as "Today" plus a 12-hour time.
        assertTrue(rows(list, R.id.warning_item_time).get(0).matches("Today \\d\\d:\\d\\d [AP]M"));
        assertEquals(R.drawable.amb, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.warning_item_icon)).getDrawable()).getCreatedFromResId());

        // Clicking row 1 (Amber Alert) opens WarningDetailActivity, which launchNext picks up.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity detail = AppDriver.launchNext();
        assertTrue(detail instanceof WarningDetailActivity);
        assertTrue(AppDriver.visibleTexts(detail).contains("Issued by: California Highway Patrol"));

        list.getChildAt(2).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first entry of the long-press menu removes the warning, which leaves two rows.
        menu.getListView().performItemClick(null, 0, 0);
        AppDriver.settle(100);
        assertEquals(Arrays.asList("Test Alert", "Amber Alert"), rows(list, R.id.warning_item_title));

        open(main, 2);
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Clearing the active, mobile and Wi-Fi network info makes the device look offline before
        // Near me is reopened.
        network.setActiveNetworkInfo(null);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        open(main, 0);
        ListView cached = content(main).getView().findViewById(android.R.id.list);
        // Offline, the list comes from what was kept, without the removed warning, and the
        // no-connection message is shown.
        assertEquals(Arrays.asList("Test Alert", "Amber Alert"), rows(cached, R.id.warning_item_title));
        assertTrue(AppDriver.visibleTexts(main).contains("No data connection. Please check your network settings and try again."));
    }

    @Test
    public void nearMeForADeviceTheServiceDoesNotKnowSaysSoAndAFailedFetchFreesTheScreen() throws Exception {
        // No location is reported here, so the service never registers this device and Near me
        // says so.
        MainActivity main = guest();
        open(main, 0);
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains("This device has not been registered yet. Please try again later."), 15000));
        dismiss();

        // Stopping the service and moving to section 2 and back makes a new fetch, which fails.
        service.stop();
        open(main, 2);
        open(main, 0);
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains("The warnings could not be loaded."), 15000));
        // FLAG_NOT_TOUCHABLE is cleared after the failure, so the screen takes touches again.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void warningTimesAreReadAsUtcAndFallBackToTheEndAndAnEmptyAreaHasNoShapes() {
        TimeZone zone = TimeZone.getDefault();
        // Setting a non-UTC default zone shows that the times are read as UTC. For example, 06:00Z
        // gives the same epoch millis whatever the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            WarningModel.Warning warning = new WarningModel.Warning();
            // With only ends set, getDateTime falls back to it. Once starts is set, starts is
            // used.
            warning.ends = "2026-12-13T06:00:00.000Z";
            assertEquals(Instant.parse("2026-12-13T06:00:00Z").toEpochMilli(), warning.getDateTime().getTime());
            warning.starts = "2026-12-13T05:00:00.000Z";
            assertEquals(Instant.parse("2026-12-13T05:00:00Z").toEpochMilli(), warning.getDateTime().getTime());
        } finally {
            TimeZone.setDefault(zone);
        }
        // An empty geometry collection gives no points.
        assertTrue(Util.wktToGeopoints("GEOMETRYCOLLECTION EMPTY").isEmpty());
    }

    @Test
    public void detailFromANotificationFetchesTheWarningAndAFailedFetchClosesOnOk() throws Exception {
        // The aid extra makes the detail screen fetch that warning itself, as it does when opened
        // from a notification.
        Activity detail = Robolectric.buildActivity(WarningDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WarningDetailActivity.class).putExtra("aid", "1005")).setup().get();
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(detail).contains("Tornado Warning"), 15000));
        List<String> texts = AppDriver.visibleTexts(detail);
        assertTrue(texts.contains("Issued by: NWS Los Angeles/Oxnard CA"));
        assertTrue(texts.stream().anyMatch(t -> t.matches("Starts: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d [AP]M")));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Ends: ")));
        assertTrue(texts.contains("Tornado warning for Long Beach until this evening. Take shelter now in an interior room on the lowest floor."));

        // Id 999 has no warning, so the fetch fails and an error dialog is shown.
        Activity missing = Robolectric.buildActivity(WarningDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WarningDetailActivity.class).putExtra("aid", "999")).setup().get();
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(missing).contains("The selected warning could not be loaded."), 15000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the OK button's handling, which finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(missing.isFinishing());
    }

    /** The device's last known location, reported the way the app does, by the location service. */
    static void reportLocation(double latitude, double longitude) {
        // Sets the fix first, because the service reads the last known location when it starts.
        knownLocation(latitude, longitude);
        // startCommand with flags 0 and start id 1 runs the service once, the way the app reports
        // a location.
        Robolectric.buildService(LocationUpdateService.class).create().startCommand(0, 1);
    }

    static void knownLocation(double latitude, double longitude) {
        // Without these permissions the app cannot read the last known location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    static MainActivity guest() throws Exception {
        // Builds MainActivity at its sign-in screen and continues as a guest.
        return skip(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Skips signing in on the sign-in screen, as a guest does, and closes the map's first dialog. */
    static MainActivity skip(MainActivity main) throws Exception {
        // The skip button opens a new MainActivity. launchNext builds it, and the map's first
        // dialog is closed.
        main.findViewById(R.id.skip_button).performClick();
        MainActivity next = (MainActivity) AppDriver.launchNext();
        AppDriver.settle(300);
        dismiss();
        return next;
    }

    /**
     * Clicks the drawer entry at that position, using the position as the id too, and then lets
     * the screen settle.
     */
    static void open(MainActivity main, int section) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, section, section);
        AppDriver.settle(200);
    }

    static Fragment content(MainActivity main) {
        // Idles the main looper first so pending fragment transactions have run before the content
        // frame is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void dismiss() {
        // Does nothing when no dialog has been shown yet.
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
    }

    private static List<String> rows(ListView list, int id) {
        // Each row is built from the adapter rather than read from the list's children, so rows
        // that are not laid out are included too.
        String[] texts = new String[list.getAdapter().getCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
        }
        return Arrays.asList(texts);
    }
}
