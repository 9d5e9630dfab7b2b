/*
 * Drives the regional map and the history search as a user would, against a fresh AlertService
 * started in setUp and stopped in tearDown. Screens are opened with WarningsTest helpers: choose
 * ticks warning types on the alert settings screen, subscriber creates an account, and hosted
 * reaches the map activity inside MyMapFragment's LocalActivityManager. Map checks go through
 * ShadowGoogleMap.last(), so markers(count) looks at the most recently made map and waits until it
 * holds exactly that many markers. Native graphics mode lets AppDriver.screenshot draw real
 * pixels.
 */
package com.selnevia.crma;

import static com.selnevia.crma.WarningsTest.content;
import static com.selnevia.crma.WarningsTest.dismiss;
import static com.selnevia.crma.WarningsTest.guest;
import static com.selnevia.crma.WarningsTest.knownLocation;
import static com.selnevia.crma.WarningsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.aerisweather.aeris.maps.AerisMapContainerView;
import com.aerisweather.aeris.maps.AerisMapView;
import com.aerisweather.aeris.tiles.AerisTile;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selnevia.crma.Host.MyMapFragment;
import com.selnevia.crma.ui.MainActivity;
import com.selnevia.crma.ui.RegionalMapActivityGingerbread;
import com.selnevia.crma.ui.RegionalMapActivityHoneycomb;
import com.selnevia.crma.ui.SettingsActivity;
import com.selnevia.crma.ui.WarningDetailActivity;
import com.selnevia.crma.ui.fragments.LoginFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import alertservice.AlertService;
import shadows.maps.ShadowBitmapDescriptor;
import shadows.maps.ShadowGoogleMap;
import shadows.maps.ShadowMarker;

/** The regional map (guest and subscriber) and the history search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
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
    public void guestMapShowsTheChosenWarningsWithPolygonsDetailsRefreshAndLocation() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.skip_button).performClick();
        MainActivity guest = (MainActivity) AppDriver.launchNext();
        // A guest who has ticked no warning types gets this notice first, in a dialog over the
        // map. Guests get the Gingerbread map host.
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(guest).contains("No warning types are selected. Choose some in Alert Settings."), 15000));
        assertTrue(hosted(guest) instanceof RegionalMapActivityGingerbread);
        dismiss();

        // Ticking rows 0 and 1 of category 0 is expected to put two markers on the map, one per
        // warning, with the count shown in the status text.
        choose(guest, 0, 0, 1);
        open(guest, 1);
        Activity map = hosted(guest);
        ShadowGoogleMap google = markers(2);
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(guest).contains("Warnings on the map: 2"), 15000));
        AppDriver.screenshot(guest, "warnings-map");
        Marker emergency = google.getMarkers().stream().filter(m -> "Emergency Alert".equals(m.getTitle())).findFirst().get();
        assertEquals(new HashSet<>(Arrays.asList("Emergency Alert", "Community Alert")), titles(google));
        ShadowMarker icon = Shadow.extract(emergency);
        // The marker's icon is read back through the shadows to check that the emergency drawable
        // was used.
        assertEquals(R.drawable.alert_emergency, ((ShadowBitmapDescriptor) Shadow.extract(icon.getIcon())).getSource());

        // Clicking a marker is expected to draw just that warning's polygon and show its info
        // window. Clicking the window opens the detail screen with the issuer line.
        google.clickMarker(emergency);
        AppDriver.settle(200);
        assertEquals(1, google.getPolygons().size());
        assertEquals(new LatLng(34.03, -118.27), google.getPolygons().get(0).getPoints().get(0));
        assertEquals("Emergency Alert", ((TextView) google.getInfoWindowView().findViewById(R.id.balloon_item_title)).getText().toString());
        google.clickInfoWindow();
        Activity detail = AppDriver.launchNext();
        assertTrue(detail instanceof WarningDetailActivity);
        assertTrue(AppDriver.visibleTexts(detail).contains("Issued by: Los Angeles County Office of Emergency Management"));

        // Moving the camera to zoom 10 over both areas is expected to bring the second polygon in,
        // so two are drawn.
        google.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(34.1, -118.2), 10));
        AppDriver.settle(300);
        assertEquals(2, google.getPolygons().size());

        // Refresh replaces the markers: the old emergency Marker object is gone, even though the
        // count is back to two.
        refreshButton(map).performClick();
        assertTrue(AppDriver.waitFor(() -> !google.getMarkers().contains(emergency) && google.getMarkers().size() == 2, 15000));

        // With a known fix and both location permissions granted, the map turns on my-location and
        // centres the camera on that fix.
        knownLocation(34.05, -118.25);
        guest.onRequestPermissionsResult(12, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(google.getMap().isMyLocationEnabled());
        assertEquals(new LatLng(34.05, -118.25), google.getMap().getCameraPosition().target);
    }

    @Test
    public void subscriberMapAddsTheSettingsLayerAndListsAClusterToItsDetail() throws Exception {
        MainActivity main = subscriber();
        Activity map = hosted(main);
        // A subscriber gets the Honeycomb host with three markers. With no layer chosen, the Aeris
        // radar view has no layers and hides its animation button.
        assertTrue(map instanceof RegionalMapActivityHoneycomb);
        assertEquals(new HashSet<>(Arrays.asList("Severe Thunderstorm Warning", "Tornado Warning", "Flash Flood Warning")), titles(markers(3)));
        AerisMapView radar = ((AerisMapContainerView) map.findViewById(R.id.mapView)).getAerisMapView();
        assertTrue(AppDriver.waitFor(() -> !radar.isAnimationButtonShown(), 5000));
        assertTrue(radar.getLayers().isEmpty());

        // Choosing Radar in settings and then reopening the map is expected to put the radar layer
        // first and show the animation button. The radar view is read again from the newly hosted
        // activity.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) settings.findPreference("mapLayer")).setValue("Radar");
        choose(main, 0, 0, 1);
        open(main, 1);
        AerisMapView radar2 = ((AerisMapContainerView) hosted(main).findViewById(R.id.mapView)).getAerisMapView();
        // Five warnings share one marker here, so the map shows one marker while the status text
        // counts five.
        ShadowGoogleMap google = markers(1);
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains("Warnings on the map: 5"), 15000));
        assertEquals(AerisTile.RADAR.getCode(), radar2.getLayers().get(0).getLayerId());
        assertTrue(radar2.isAnimationButtonShown());

        // Clicking that marker opens a "Multiple alerts" dialog whose list has one row per
        // warning. Picking row 2 opens its detail, which must show that row's message.
        google.clickMarker(google.getMarkers().get(0));
        AlertDialog clusterDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.visibleTexts(main).contains("Multiple alerts"));
        ListView list = find(clusterDialog.getWindow().getDecorView(), ListView.class);
        assertEquals(5, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        Activity detail = AppDriver.launchNext();
        assertTrue(detail instanceof WarningDetailActivity);
        assertTrue(AppDriver.visibleTexts(detail).contains(((com.selnevia.crma.util.WarningModel.Warning) list.getAdapter().getItem(2)).message));
    }

    @Test
    public void mapRetriesFailuresThenShowsTheErrorAndLogsInAgainOnAnExpiredSession() throws Exception {
        MainActivity guest = guest();
        choose(guest, 0, 0, 1);
        // With failWarnings(4) the load is expected to end in the error dialog and the status
        // error text. With failWarnings(3) the refresh is expected to succeed, so the test relies
        // on the map getting past three failures but not four.
        service.failWarnings(4);
        open(guest, 1);
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(guest).contains(guest.getString(R.string.error_retrieving_warnings)), 15000));
        assertTrue(AppDriver.visibleTexts(guest).contains(guest.getString(R.string.status_error_info)));
        dismiss();
        service.failWarnings(3);
        refreshButton(hosted(guest)).performClick();
        markers(2);

        // Signing in from the sign-in screen finishes MainActivity, and the next MainActivity
        // opens on the map with two markers.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(main, 5);
        ((EditText) main.findViewById(R.id.email)).setText("user@example.com");
        ((EditText) main.findViewById(R.id.password)).setText("secret1");
        main.findViewById(R.id.sign_in_button).performClick();
        assertTrue(AppDriver.waitFor(main::isFinishing, 15000));
        MainActivity user = Robolectric.buildActivity(MainActivity.class).setup().get();
        markers(2);
        // After the service expires the session, reopening the map is expected to sign in again by
        // itself and still show two markers. Once the stored password no longer matches, the app
        // must fall back to the sign-in screen.
        service.expireSessions();
        open(user, 1);
        markers(2);
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(user).contains("Warnings on the map: 2"), 15000));

        service.expireSessions();
        service.accounts().get("user@example.com").put("Password", "changed");
        open(user, 1);
        assertTrue(AppDriver.waitFor(() -> content(user) instanceof LoginFragment, 15000));
    }

    @Test
    public void aLoadCutByLeavingTheAppIsNotResentButRunsAgainOnReturnAndAnAreaKeepsEveryPart() throws Exception {
        MainActivity guest = guest();
        choose(guest, 0, 0, 1);
        ActivityController<MainActivity> again = leaveWhileLoading();
        assertTrue(hosted(again.get()) instanceof RegionalMapActivityGingerbread);
        // The load cut by leaving was not sent again while the app was away. On restart and resume
        // it runs again and two markers appear.
        again.restart().resume();
        markers(2);

        open(again.get(), 5);
        subscriber(again.get());
        // All warning-type keys are removed and only "heat" is ticked, so the subscriber's map
        // loads a single warning. Its polygon must contain two points the test expects from that
        // area.
        SharedPreferences.Editor types = RuntimeEnvironment.getApplication().getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, 0).edit();
        for (String key : CodeOneConstants.SP_KEYS_WARNIGS) types.remove(key);
        types.putString("heat", "HT").commit();
        ActivityController<MainActivity> user = leaveWhileLoading();
        assertTrue(hosted(user.get()) instanceof RegionalMapActivityHoneycomb);
        user.restart().resume();
        ShadowGoogleMap google = markers(1);
        google.clickMarker(google.getMarkers().get(0));
        AppDriver.settle(200);
        assertTrue(google.getPolygons().get(0).getPoints().containsAll(Arrays.asList(new LatLng(34.5, -118.25), new LatLng(34.45, -117.95))));
    }

    /** Opens the app on its map and leaves it (home button) while the warnings are still on their way. */
    private ActivityController<MainActivity> leaveWhileLoading() {
        // Request counts are taken before setup so the asserts below measure only this launch. The
        // activity is set up, seen showing the loading text, then paused and stopped, all while
        // holding the lock on the service object. After a further second, exactly one more
        // Warnings request and no Login request must have been counted.
        int warnings = service.requests("Warnings"), logins = service.requests("Login");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class);
        synchronized (service) {
            app.setup();
            assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(app.get()).contains(app.get().getString(R.string.loading_latest_warnings)), 15000));
            app.pause().stop();
        }
        AppDriver.settle(1000);
        assertEquals(warnings + 1, service.requests("Warnings"));
        assertEquals(logins, service.requests("Login"));
        return app;
    }

    @Test
    public void historySearchShowsTheFoundWarningsOnTheMapInHistoryMode() throws Exception {
        MainActivity main = subscriber();
        open(main, 2);
        // The history search with the picker's default date is expected to show two historical
        // alerts on the Gingerbread host. Searching two days back gives the single tornado
        // warning.
        main.findViewById(R.id.searchHistoryButton).performClick();
        ShadowGoogleMap google = markers(2);
        assertTrue(hosted(main) instanceof RegionalMapActivityGingerbread);
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains("Historical alerts: 2"), 15000));
        assertEquals(new HashSet<>(Arrays.asList("Flash Flood Warning", "Severe Thunderstorm Warning")), titles(google));

        open(main, 2);
        search(main, -2);
        assertEquals(new HashSet<>(Arrays.asList("Tornado Warning")), titles(markers(1)));
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains("Historical alerts: 1"), 15000));
    }

    @Test
    public void historyRejectsSearchesWithoutTypesOrOutOfRangeOrWithoutResultsOrAFailedSearch() throws Exception {
        MainActivity guest = guest();
        open(guest, 2);
        guest.findViewById(R.id.searchHistoryButton).performClick();
        // Checked without waiting, since the guest's refusal is expected to show at once.
        assertTrue(AppDriver.visibleTexts(guest).contains(guest.getString(R.string.error_history_no_subscription)));
        dismiss();

        open(guest, 5);
        MainActivity main = subscriber(guest);
        open(main, 2);
        ((Spinner) main.findViewById(R.id.spinner1)).setSelection(0);
        search(main, -1);
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains(main.getString(R.string.error_no_warnings_for_date)), 15000));
        dismiss();
        service.failWarnings(1);
        search(main, -1);
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains(main.getString(R.string.error_not_at_this_time_message)), 15000));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        dismiss();

        DatePicker picker = main.findViewById(R.id.datePickerHistory);
        // The picker's max date is pushed two days ahead so that tomorrow can be set at all, since
        // DatePicker clamps dates to its range. The app must still refuse that date.
        picker.setMaxDate(picker.getMaxDate() + TimeUnit.DAYS.toMillis(2));
        search(main, 1);
        assertTrue(AppDriver.visibleTexts(main).contains(main.getString(R.string.error_cannot_future_dates)));
        dismiss();

        // The oldest date the picker allows is searched. Whether the over-90-days error appears is
        // computed from the picker's own min date, so the check holds whatever range the picker
        // was given.
        Calendar oldest = Calendar.getInstance();
        oldest.setTimeInMillis(picker.getMinDate());
        picker.updateDate(oldest.get(Calendar.YEAR), oldest.get(Calendar.MONTH), oldest.get(Calendar.DAY_OF_MONTH));
        main.findViewById(R.id.searchHistoryButton).performClick();
        boolean over90 = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - picker.getMinDate()) > 90;
        assertEquals(over90, AppDriver.visibleTexts(main).contains(main.getString(R.string.error_over_90_days_old)));
    }

    static MainActivity subscriber() throws Exception {
        return subscriber(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Creates an account with its free month from the sign-in screen, then opens the app again. */
    static MainActivity subscriber(MainActivity main) throws Exception {
        // Fills and submits the create-account form. Comparing getLastRequestedPermission by
        // reference tells whether submitting asked for a new permission. Only then is
        // READ_PHONE_STATE granted and the result delivered with the request code the activity
        // used.
        main.findViewById(R.id.create_account_button).performClick();
        AppDriver.settle(100);
        ((EditText) main.findViewById(R.id.email)).setText("new@example.com");
        ((EditText) main.findViewById(R.id.password)).setText("abc");
        ((EditText) main.findViewById(R.id.confirm_password)).setText("abc");
        Object asked = shadowOf(main).getLastRequestedPermission();
        main.findViewById(R.id.create_button).performClick();
        if (shadowOf(main).getLastRequestedPermission() != asked) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // The account flow ends by starting an activity, which is launched. A fresh MainActivity
        // with 200 ms of settling is returned as the subscriber's main screen.
        assertTrue(AppDriver.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000));
        AppDriver.launchNext();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.settle(200);
        return again;
    }

    /** Checks the given code rows of an alert settings category, as a user does. */
    static void choose(MainActivity main, int category, int... codes) throws Exception {
        // Screen 3 must show a ListFragment, since the content is cast to it. The category row is
        // clicked with its adapter view, which launches the detail list. Each code in codes then
        // ticks that row, and the detail is finished.
        open(main, 3);
        ListView categories = ((ListFragment) content(main)).getListView();
        categories.performItemClick(categories.getAdapter().getView(category, null, categories), category, category);
        Activity detail = AppDriver.launchNext();
        ListView list = detail.findViewById(R.id.push_detail_list);
        for (int code : codes) {
            list.performItemClick(null, code, code);
        }
        detail.finish();
    }

    private static void search(MainActivity main, int days) {
        // days counts from today, so -1 is yesterday and 1 is tomorrow. Calendar.add rolls over
        // month and year boundaries.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        ((DatePicker) main.findViewById(R.id.datePickerHistory)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        main.findViewById(R.id.searchHistoryButton).performClick();
    }

    private static Activity hosted(MainActivity main) {
        // Throws ClassCastException when the content frame does not hold the map fragment.
        // Otherwise it returns the activity that fragment currently hosts.
        return ((MyMapFragment) content(main)).getLocalActivityManager().getCurrentActivity();
    }

    /** The map made last, once it shows the given number of markers. */
    private static ShadowGoogleMap markers(int count) {
        // Waits up to 20 seconds for an exact count, so extra markers fail just as missing ones
        // do. The map returned is whichever was made last at that moment.
        assertTrue(AppDriver.waitFor(() -> ShadowGoogleMap.last() != null && ShadowGoogleMap.last().getMarkers().size() == count, 20000));
        return ShadowGoogleMap.last();
    }

    private static HashSet<String> titles(ShadowGoogleMap google) {
        // A set, so duplicate titles count once and their order does not matter.
        HashSet<String> titles = new HashSet<>();
        for (Marker marker : google.getMarkers()) titles.add(marker.getTitle());
        return titles;
    }

    private static Button refreshButton(Activity map) {
        // Returns the first Button found inside the map's status window.
        return find(map.findViewById(R.id.status_window), Button.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first in child order, checking the view itself first, and returns null
        // when nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
