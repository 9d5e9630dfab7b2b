/*
 * Tests push handling by handing Firebase RemoteMessage objects straight to
 * GCMIntentService.onMessageReceived through push. They then check the notifications in
 * Robolectric's shadow NotificationManager, the LoggerService log, PushQueue and the WAV file
 * written to the app's files directory. setUp starts an AlertService through AppDriver before each
 * test, and tearDown stops it, so every push is answered by a running service. Settings changed
 * through settings() only last within one test.
 */
package com.selnevia.crma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import androidx.core.content.FileProvider;

import com.google.android.gms.location.DetectedActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.selnevia.crma.ui.MainActivity;
import com.selnevia.crma.ui.WarningDetailActivity;
import com.selnevia.crma.util.PushQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import alertservice.AlertService;
import staticmaps.StaticMapsStandIn;

/** Push notifications (GCMIntentService) and their audio, with the alert service replacement. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Started in setUp and stopped in tearDown, so each test's pushes are served by its own
     * service instance.
     */
    private AlertService service;
    private Application app;

    @Before
    public void setUp() {
        StaticMapsStandIn.install();
        // Removing the property means that, unless a test sets it as the first test does,
        // notifications come without a map picture, which the third test relies on. The next line
        // empties FileProvider's static cache so that no path mapping kept from an earlier test's
        // application is reused.
        System.clearProperty("staticmaps.up");
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        service = AppDriver.startService();
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted to the app under test before any push arrives.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void oneWarningIsNotifiedWithItsMapAndOpensItsDetail() throws Exception {
        // Turns the static map on so that the notification carries EXTRA_PICTURE, as checked
        // below.
        System.setProperty("staticmaps.up", "true");
        Notification n = push("1005", "TO", 1);
        assertEquals("New warning near you", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Tornado Warning\n\nTornado warning for Long Beach"));
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertTrue(new LoggerService(app).retrieveLogs().contains(":: Push_Notification : 1005 : message :  Pushed TO :  phenomena : TO"));
        // The pushed id is queued and still counts as unconsumed until the detail screen opens.
        assertEquals(List.of("1005"), PushQueue.getList(app));

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WarningDetailActivity.class.getName(), open.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(WarningDetailActivity.class, open).setup().get();
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(detail).contains("Tornado Warning"), 15000));
        // Opening the detail screen from the content intent consumes the queued id, which brings
        // the unconsumed count to 0.
        assertEquals(0, PushQueue.getUnconsumedCount(app));
    }

    @Test
    public void severalWarningsGetOneSummaryOpeningTheMainScreen() throws Exception {
        // A pipe-separated aid holds two ids, which gives a summary text and a content intent to
        // MainActivity instead of one warning's detail.
        Notification n = push("1002|1003", "CRG", 1);
        assertEquals("There are 2 new warnings near you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals(0, PushQueue.getUnconsumedCount(app));

        settings().putBoolean(CodeOneConstants.SPEAK_NOTIFICATIONS, true).commit();
        // With phe null, push leaves out the "phe" field and "mes" becomes "Pushed null". The
        // expected count stays 1, so the summary takes the place of the earlier one rather than
        // adding a second, even with spoken notifications on.
        n = push("1004|1005", null, 1);
        assertEquals("There are 2 new warnings near you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void noAidOnlyLogsAndAMissingMapGivesThePlainMessage() throws Exception {
        // Without an aid no notification is posted (expected 0), and the log entry records "null"
        // as the id.
        push(null, "CRE", 0);
        assertTrue(new LoggerService(app).retrieveLogs().contains("Push_Notification : null : message :  Pushed CRE"));

        Notification n = push("1006", "SV", 1);
        assertNull(n.extras.get(Notification.EXTRA_PICTURE));
        // With no map available, the text is the warning's message followed by a blank line and
        // "ref:" plus the id.
        assertEquals("Severe thunderstorm warning for Burbank and North Hollywood. Wind gusts to 60 mph and hail up to one inch.\n\nref:NWS-1006",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void spokenNotificationsPlayTheBundledAudioAsWav() throws Exception {
        // Speaking and vibration are both on, so the notification should point at the written WAV
        // and carry DEFAULT_VIBRATE.
        settings().putBoolean(CodeOneConstants.SPEAK_NOTIFICATIONS, true).putBoolean("notifications_new_message_vibrate", true).commit();
        Notification n = push("1001", "CRE", 1);
        assertEquals("content://com.selnevia.crma.provider/files/temp_out.wav", n.sound.toString());
        assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);

        byte[] wav = Files.readAllBytes(new File(app.getFilesDir(), "temp_out.wav").toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFFWAVEfmt ", new String(wav, 0, 4) + new String(wav, 8, 8));
        // Reads the standard 44-byte WAV header: format 1 (PCM), 1 channel, 8000 Hz, 8000 bytes
        // per second, block align 1 and 8 bits per sample.
        assertArrayEquals(new int[]{1, 1, 8000, 8000, 1, 8}, new int[]{header.getShort(20), header.getShort(22), header.getInt(24),
                header.getInt(28), header.getShort(32), header.getShort(34)});
        // A data size of 8000 bytes at 1 byte per sample and 8000 bytes per second is exactly one
        // second of audio, so the file is 44 + 8000 bytes.
        assertEquals(8000, header.getInt(40));
        assertEquals(44 + 8000, wav.length);
        int min = 255, max = 0;
        for (int i = 44; i < wav.length; i++) {
            min = Math.min(min, wav[i] & 0xFF);
            max = Math.max(max, wav[i] & 0xFF);
        }
        // 8-bit PCM is unsigned with silence at 128, so the first sample is silent. The range
        // check allows peaks of about 29 to 33 steps either side of 128.
        assertEquals(128, wav[44] & 0xFF);
        assertTrue(min + ".." + max, min >= 95 && min <= 99 && max >= 157 && max <= 161);
    }

    @Test
    public void inAVehicleWithCarModeAWarningWithoutAudioIsSpoken() throws Exception {
        // Reports being in a vehicle with confidence 90. Together with CAR_MODE, this makes a
        // warning without its own audio be spoken.
        BackgroundJobsTest.detect(DetectedActivity.IN_VEHICLE, 90);
        settings().putBoolean(CodeOneConstants.CAR_MODE, true).commit();
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // Expected 0 because the notification waits for speech. It only appears after onInit
        // succeeds and the utterance listener reports onDone below.
        push("1002", "CRG", 0);
        assertTrue(AppDriver.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 15000));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tts.getUtteranceProgressListener().onDone("utteranceId");
        assertTrue(AppDriver.waitFor(() -> notifications().size() == 1, 15000));
        Notification n = notifications().get(0);
        // The synthesized text is the message and a blank line, without the "ref:" part that the
        // plain notification text carries.
        assertEquals("Water main repair on Colorado Boulevard. Expect low water pressure until tomorrow morning.\n\n", tts.getLastSynthesizeToFileText());
        assertEquals("content://com.selnevia.crma.provider/files/temp_out.wav", n.sound.toString());
        // The vibrate setting was never turned on here, so DEFAULT_VIBRATE is absent even though a
        // sound is set.
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
    }

    @Test
    public void aWarningToSpeakIsStillNotifiedWhenTheLanguageIsMissingOrSpeechFails() throws Exception {
        settings().putBoolean(CodeOneConstants.SPEAK_NOTIFICATIONS, true).commit();
        // No language availability is added here, unlike the car-mode test. Even after onInit
        // succeeds, the notification is posted without a sound.
        push("1002", "CRG", 0);
        assertTrue(AppDriver.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 15000));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(AppDriver.waitFor(() -> notifications().size() == 1, 15000));
        assertTrue(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Water main repair on Colorado Boulevard."));
        assertNull(notifications().get(0).sound);

        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        push("1004", "TEST", 1);
        // Each push makes a new TextToSpeech instance, so the test waits until the newest one
        // differs from the first before failing its init.
        assertTrue(AppDriver.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != first, 15000));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        // A failed speech init still posts the second notification.
        assertTrue(AppDriver.waitFor(() -> notifications().size() == 2, 15000));
    }

    @Test
    public void otherwiseTheRingtoneOrTheTypesOwnSoundPlays() throws Exception {
        // Without a ringtone setting and without speech, the notification has no sound.
        assertNull(push("1009", "WI", 1).sound);
        settings().putString("notifications_new_message_ringtone", "content://settings/system/notification_sound").commit();
        BackgroundJobsTest.detect(DetectedActivity.IN_VEHICLE, 90);
        // Notifications add up (2, then 3) because each warning gets its own. A CRE warning plays
        // the type's own raw resource even though a ringtone is set.
        assertEquals("android.resource://com.selnevia.crma/" + R.raw.ermergency, push("1001", "CRE", 2).sound.toString());
        assertEquals("content://settings/system/notification_sound", push("1009", "WI", 3).sound.toString());
    }

    /** Delivers a push as Firebase does and waits for the given number of notifications; returns the newest. */
    private Notification push(String aid, String phe, int expected) {
        // Consuming the queue first keeps ids from earlier pushes from counting as unconsumed
        // afterwards.
        PushQueue.consume(app);
        List<Notification> before = notifications();
        // "mes" is always set. "phe" and "aid" are added only when given, so null tests the
        // missing field rather than an empty one.
        RemoteMessage.Builder message = new RemoteMessage.Builder("crma@fcm.googleapis.com").addData("mes", "Pushed " + phe);
        if (phe != null) {
            message.addData("phe", phe);
        }
        if (aid != null) {
            message.addData("aid", aid);
        }
        // A fresh service instance is set up for each push.
        Robolectric.setupService(GCMIntentService.class).onMessageReceived(message.build());
        AppDriver.waitFor(() -> notifications().size() >= expected, 15000);
        // The 300 ms settle after the wait lets a late extra notification show up, so the exact
        // count assert below also catches too many.
        AppDriver.settle(300);
        assertEquals(expected, notifications().size());
        // Returns the first notification not in the earlier snapshot, or null when nothing new was
        // posted, as with an expected count of 0.
        return notifications().stream().filter(n -> !before.contains(n)).findFirst().orElse(null);
    }

    private List<Notification> notifications() {
        // Every notification posted so far in this test's application, in the shadow manager's
        // order.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private android.content.SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }
}
