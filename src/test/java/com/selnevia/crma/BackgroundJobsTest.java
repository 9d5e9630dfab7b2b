/*
 * Drives the app's background jobs the way Android and Play services would, and checks what
 * reaches the alert service replacement. Each test starts a new AlertService in setUp and stops it
 * in tearDown, and device() reads the fields that service holds for this device's id. Robolectric
 * only records service starts, so startedService takes the queued start and the tests build and
 * run the service themselves: LocationUpdateService through startCommand, intent services through
 * handleIntent. AppDriver.waitFor keeps the main looper turning while network callbacks arrive.
 */
package com.selnevia.crma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.GsonBuilder;
import com.selnevia.crma.location.LocationUpdateService;
import com.selnevia.crma.ui.MainActivity;
import com.selnevia.crma.util.Detected;
import com.selnevia.crma.util.DetectionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import alertservice.AlertService;

/** Token registration, location report, in-vehicle detection and the log file, with the alert service replacement. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private AlertService service;
    private Application app;

    @Before
    public void setUp() {
        service = AppDriver.startService();
        app = RuntimeEnvironment.getApplication();
        // Location permission is granted before every test so the location report can read a fix.
        // Storage permission is left out so the log test can show that no file is written without
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void newTokenIsStoredAndSentWithTheDevice() throws Exception {
        // onNewToken is only the trigger: the test expects it to queue RegistrationIntentService,
        // which is then run on this thread by handleIntent.
        Robolectric.setupService(GCMIntentService.class).onNewToken("new");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, start).create().handleIntent();
        assertTrue(AppDriver.waitFor(() -> device().get("PushToken") != null, 15000));
        // The token compared is the one FirebaseMessaging hands out, not the "new" passed above,
        // so both the stored preference and the PushToken sent must come from getToken.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, prefs().getString(DeviceInfo.PROPERTY_REG_ID, null));
        assertEquals(token, device().get("PushToken"));
    }

    @Test
    public void mainScreenReportsAGuestsMockLocationOnceAndTheServiceStops() throws Exception {
        // The fix is pushed to the GPS provider before MainActivity starts. The skip button opens
        // the guest main screen, and the location service it asks for is then run by hand.
        new MockLocationProvider(LocationManager.GPS_PROVIDER, app).pushLocation(34.0522, -118.2437);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.skip_button).performClick();
        AppDriver.launchNext();
        LocationUpdateService report = startLocationService();
        // The service is expected to stop itself once the report is sent, and only then are the
        // device fields read. A guest report carries no UserName.
        assertTrue(AppDriver.waitFor(() -> shadowOf(report).isStoppedBySelf(), 15000));
        assertEquals("34.0522", device().get("Latitude"));
        assertEquals("-118.2437", device().get("Longitude"));
        assertNull(device().get("UserName"));

        // A second fix from another provider and a fresh MainActivity start the service again.
        // Latitude still reading 34.0522 shows that the second run sends no new report.
        new MockLocationProvider("test", app).pushLocation(35.0, -118.0);
        Robolectric.buildActivity(MainActivity.class).setup();
        LocationUpdateService again = startLocationService();
        assertTrue(AppDriver.waitFor(() -> shadowOf(again).isStoppedBySelf(), 15000));
        assertEquals("34.0522", device().get("Latitude"));
    }

    @Test
    public void signedInReportGoesToTheAccountAndARejectedOneLogsInAgainOnce() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.email)).setText("user@example.com");
        ((EditText) main.findViewById(R.id.password)).setText("secret1");
        // Sign-in goes through the real form. Waiting for the active-login flag and then one more
        // second lets the login's own requests finish before the service is reset.
        main.findViewById(R.id.sign_in_button).performClick();
        assertTrue(AppDriver.waitFor(() -> prefs().getBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, false), 15000));
        AppDriver.settle(1000);
        service.reset();
        // After signing in, the report is expected to carry the account's email as UserName.
        LocationUpdateService report = startLocationService();
        assertTrue(AppDriver.waitFor(() -> "user@example.com".equals(device().get("UserName")), 15000));
        assertTrue(shadowOf(report).isStoppedBySelf());

        // With failDevices(5) set, the test expects the rejected update to bring exactly one more
        // Login and to stop at the fourth Devices request. A further second of looper time must
        // not add any more requests.
        service.failDevices(5);
        new DeviceInfo(app).updateLocation(app, null, true);
        assertTrue(AppDriver.waitFor(() -> service.requests("Devices") == 4, 15000));
        AppDriver.settle(1000);
        assertEquals(4, service.requests("Devices"));
        assertEquals(2, service.requests("Login"));
    }

    @Test
    public void playServicesReadingsSetAndClearTheInVehicleFlag() throws Exception {
        // Setting up MainActivity must register the PendingIntent for DetectionService.
        // FLAG_NO_CREATE returns null instead of making one, so assertNotNull proves that it
        // exists. The test then waits until MainActivity has logged an ApiException before feeding
        // readings.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(PendingIntent.getService(app, 0, new Intent(app, DetectionService.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
        assertTrue(AppDriver.waitFor(() -> ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.throwable instanceof ApiException), 15000));

        // Worked sequence: IN_VEHICLE 60 sets the flag, and STILL 90 right after keeps it. WALKING
        // 40 clears it, and IN_VEHICLE 30 does not set it again.
        assertTrue(detect(DetectedActivity.IN_VEHICLE, 60));
        assertTrue(detect(DetectedActivity.STILL, 90));
        assertFalse(detect(DetectedActivity.WALKING, 40));
        assertFalse(detect(DetectedActivity.IN_VEHICLE, 30));

        // The vehicle history is replaced by a single IN_VEHICLE entry stamped 151 seconds ago,
        // written with Gson under key suffix 1 and a stored count of 1. With only that old entry,
        // STILL 90 is expected to leave the flag clear.
        SharedPreferences history = app.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_VEHICLE, Context.MODE_PRIVATE);
        Detected old = new Detected(DetectedActivity.IN_VEHICLE, 90, new Date(System.currentTimeMillis() - 151000));
        history.edit().clear().putString(CodeOneConstants.DETECTED + "1", new GsonBuilder().setDateFormat("MMM dd, yyyy HH:mm:ss").create().toJson(old))
                .putInt(CodeOneConstants.COUNT_STORED, 1).commit();
        assertFalse(detect(DetectedActivity.STILL, 90));
    }

    @Test
    public void logFileHoldsEveryLineUntilDeleted() {
        LoggerService logger = new LoggerService(app);
        // Without storage permission, writeLogs creates no file. Once permission is granted, each
        // call appends one line: a date with a four-digit year, a time, then " :: tag : message"
        // and a newline.
        logger.writeLogs("Early", "no storage permission yet");
        assertFalse(logger.getLogFile().exists());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        logger.writeLogs("First", "one");
        logger.writeLogs("Second", "two");
        assertTrue(logger.getLogFile().getPath(), logger.getLogFile().getPath().endsWith("/Documents/CRMA/CRMA_Log.txt"));
        assertTrue(logger.retrieveLogs(), logger.retrieveLogs().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d :: First : one\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d :: Second : two\n"));
        // After deleteLogsFile the file is gone and retrieveLogs gives back an empty string.
        logger.deleteLogsFile();
        assertFalse(logger.getLogFile().exists());
        assertEquals("", logger.retrieveLogs());
    }

    /**
     * Hands DetectionService an activity-recognition result the way Play services does, through the
     * PendingIntent MainActivity registers; returns the in-vehicle flag it leaves.
     */
    static boolean detect(int type, int confidence) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent result = new Intent();
        // The result is serialized into the extra that Play services uses and sent through the
        // same PendingIntent with FLAG_UPDATE_CURRENT. FLAG_MUTABLE lets the fill-in extras from
        // send be merged into the started intent. The queued start is then handled on this thread,
        // and the flag is read back as false when it was never written.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityRecognitionResult(new DetectedActivity(type, confidence),
                System.currentTimeMillis(), SystemClock.elapsedRealtime()), result, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        PendingIntent.getService(app, 0, new Intent(app, DetectionService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                .send(app, 0, result);
        Robolectric.buildIntentService(DetectionService.class, startedService(DetectionService.class)).create().handleIntent();
        return app.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE).getBoolean(CodeOneConstants.IN_VEHICLE, false);
    }

    /** The latest start of the given service the app asked for. */
    private static Intent startedService(Class<?> type) {
        Intent found = null;
        // Every queued start is consumed, not just the first match, and the last one for the given
        // class wins. Starts of other services are dropped along the way. The test fails when none
        // was queued.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(type.getName())) {
                found = next;
            }
        }
        assertNotNull(found);
        return found;
    }

    private LocationUpdateService startLocationService() {
        // Calls create and then startCommand with flags 0 and start id 1, as one system start
        // would. The returned instance lets tests check isStoppedBySelf.
        return Robolectric.buildService(LocationUpdateService.class, startedService(LocationUpdateService.class)).create().startCommand(0, 1).get();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    private Map<String, String> device() {
        // Gives an empty map when the service holds no record for this device, so lookups return
        // null until the first report arrives.
        return service.devices().getOrDefault(DeviceInfo.mUniqueId, Collections.emptyMap());
    }
}
