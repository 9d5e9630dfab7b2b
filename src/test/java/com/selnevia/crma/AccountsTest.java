/*
 * Drives the app's account flows end to end under Robolectric, against a local alert service that
 * is started before each test and stopped after it. Each test builds activities, taps and types
 * through small helpers, and then checks three things: the shared preferences, the service's
 * recorded accounts, subscriptions and device alert codes, and the dialogs and fragments on
 * screen. Server calls finish asynchronously, so outcomes are polled with AppDriver.waitFor up to
 * a time limit. Activities the app starts are brought up with AppDriver.launchNext. Preferences
 * persist across activities within a test, so the steps of each test depend on their order.
 */
package com.selnevia.crma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.selnevia.crma.Host.MyMapFragment;
import com.selnevia.crma.ui.MainActivity;
import com.selnevia.crma.ui.Tutorial;
import com.selnevia.crma.ui.fragments.CreateAccountFragment;
import com.selnevia.crma.ui.fragments.LoginFragment;
import com.selnevia.crma.ui.fragments.PushNotificationFragment;
import com.selnevia.crma.util.CodeRED;
import com.selnevia.crma.util.Crypto;
import com.selnevia.crma.util.RegionalMap;
import com.selnevia.crma.util.RetrofitAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import alertservice.AlertService;
import okhttp3.HttpUrl;

/** Accounts: sign in, skip, back to sign-in, create account, terms, tutorial, session, expiry check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest {
    /**
     * Key passed to Crypto.decrypt to read back the username and password that the app stores
     * encrypted in preferences.
     */
    private static final String KEY = "YOUR_CREDENTIALS_KEY";
    /**
     * A new service is started in setUp for each test, so accounts and codes from one test do not
     * carry into the next.
     */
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
    public void signInChecksFieldsAndPasswordThenOpensTutorialFirstAndMainAfter() throws Exception {
        // Preset community codes let the test see them uploaded to the service as the device's
        // alert codes once sign-in succeeds.
        prefs().edit().putString("community", "CRE|CRG").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.screenshot(main, "accounts-sign-in");
        // With both fields empty, only the email error appears. The password error shows only
        // after an email is entered, and local checks open no dialog.
        click(main, R.id.sign_in_button);
        assertEquals("This field is required", error(main, R.id.email));
        type(main, R.id.email, "user@example.com");
        click(main, R.id.sign_in_button);
        assertEquals("This field is required", error(main, R.id.password));
        assertNull(ShadowDialog.getLatestDialog());

        type(main, R.id.password, "wrong");
        click(main, R.id.sign_in_button);
        // A wrong password is rejected by the server and reported in a dialog, which arrives
        // asynchronously, so the test waits up to 15 s.
        assertTrue(AppDriver.waitFor(() -> dialog("The email or password is incorrect.") != null, 15000));
        dialog("The email or password is incorrect.").dismiss();

        signIn(main, "user@example.com", "secret1");
        // The first sign-in leads to the tutorial; a second sign-in later in the same test goes
        // straight to MainActivity.
        assertTrue(AppDriver.launchNext() instanceof Tutorial);
        assertTrue(prefs().getBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, false));
        // The default is true, so this assertion passes only if the skipped flag was explicitly
        // stored as false.
        assertFalse(prefs().getBoolean(CodeOneConstants.SP_KEY_HAS_SKIPPED_LOGIN, true));
        assertEquals("user@example.com", Crypto.decrypt(KEY, prefs().getString(CodeOneConstants.PREFS_USERNAME, null)));
        assertEquals("secret1", Crypto.decrypt(KEY, prefs().getString(CodeOneConstants.PREFS_PASSWORD, null)));
        // The community codes preset above reach the service once the signed-in device registers.
        assertTrue(AppDriver.waitFor(() -> service.deviceAlerts().containsValue("CRE|CRG"), 15000));

        // A fresh MainActivity reads the stored login, so its drawer ends with "Sign out".
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Sign out", lastDrawerItem(again));
        // Tapping drawer position 5 signs out. It shows the login fragment and clears the
        // active-login flag; the default of true makes the next check require a stored false.
        drawer(again, 5);
        assertTrue(content(again) instanceof LoginFragment);
        assertFalse(prefs().getBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, true));
        signIn(again, "user@example.com", "secret1");
        assertTrue(AppDriver.launchNext() instanceof MainActivity);
    }

    @Test
    public void guestSkipsToTheMapWhichRemindsOnTheFifthLaunchAndLeadsToSignIn() throws Exception {
        // A guest who skips sign-in lands on the map fragment.
        MainActivity main = skip(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(content(main) instanceof MyMapFragment);
        String reminder = "Sign in to receive severe weather alerts for your area.";
        // Each pass is a cold start through SplashScreen. Advancing the main looper by 500 ms lets
        // the splash hand over to MainActivity.
        for (int launch = 1; launch <= 5; launch++) {
            Robolectric.buildActivity(SplashScreen.class).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            main = (MainActivity) AppDriver.launchNext();
            AppDriver.settle(200);
            // The counter reads 1, 2, 3, 4 and wraps to 0 on the fifth launch. That is the only
            // launch where the reminder dialog is open, as 5 % 5 == 0.
            assertEquals(launch % 5, prefs().getInt(CodeOneConstants.SKIP_DIALOG_SHOW_COUNT, -1));
            assertEquals(launch == 5, dialog(reminder) != null);
        }
        // Accepting the reminder leads to sign-in and clears the skipped flag, so the drawer's
        // last item becomes "Sign in".
        dialog(reminder).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(200);
        assertTrue(content(main) instanceof LoginFragment);
        assertFalse(prefs().getBoolean(CodeOneConstants.SP_KEY_HAS_SKIPPED_LOGIN, true));
        assertEquals("Sign in", lastDrawerItem(main));
    }

    @Test
    public void guestFooterAndSignedInMapReturnToSignIn() throws Exception {
        MainActivity guest = skip(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Drawer position 3 opens alert settings, which shows a guest a footer with a sign-in
        // button.
        drawer(guest, 3);
        assertTrue(content(guest) instanceof PushNotificationFragment);
        content(guest).getView().findViewById(R.id.footer_sign_in_button).performClick();
        // The footer button starts a new MainActivity that opens on the login fragment.
        MainActivity main = (MainActivity) AppDriver.launchNext();
        assertTrue(content(main) instanceof LoginFragment);
        assertEquals("Sign in", lastDrawerItem(main));
        click(main, R.id.create_account_button);
        AppDriver.settle(100);
        // An empty phone field is accepted, and "abc" passes the password length check.
        fillAccountForm(main, "guest@example.com", "abc", "abc", "");
        // Waits until the new account's subscription is marked as known to the server before the
        // signed-in part of the test starts.
        assertTrue(AppDriver.waitFor(() -> AccountManager.SubscriptionManager.isServerAwareOfPurchase(main), 15000));

        MainActivity signedIn = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(content(signedIn) instanceof MyMapFragment);
        // Called with the activity hosted inside the map fragment. Passing true here ends in the
        // login fragment, the "Please sign in to continue." dialog and a cleared active-login
        // flag.
        RegionalMap.gotoLoginFragment(true, ((MyMapFragment) content(signedIn)).getLocalActivityManager().getCurrentActivity());
        AppDriver.settle(200);
        assertTrue(content(signedIn) instanceof LoginFragment);
        assertNotNull(dialog("Please sign in to continue."));
        assertFalse(prefs().getBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, true));
        assertEquals("Sign in", lastDrawerItem(signedIn));
    }

    @Test
    public void createAccountChecksFormRefusesExistingAccountThenStartsFreeMonth() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.create_account_button);
        AppDriver.settle(100);
        assertTrue(content(main) instanceof CreateAccountFragment);

        TextView terms = main.findViewById(R.id.terms_accept);
        Spanned text = (Spanned) terms.getText();
        // Takes the first clickable span in the terms text and checks which words it covers.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("these Terms of Use", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(terms);
        assertTrue(AppDriver.launchNext() instanceof TermsOfUse);

        // All four fields are invalid in one submit. Each field gets its own error, and no dialog
        // opens. "ab" is too short while "abc" is accepted later, and "12345" fails the 10-digit
        // phone rule.
        fillAccountForm(main, "not-an-email", "ab", "xy", "12345");
        assertEquals("This email address is invalid", error(main, R.id.email));
        assertEquals("This password is too short", error(main, R.id.password));
        assertEquals("The passwords do not match", error(main, R.id.confirm_password));
        assertEquals("Please enter a 10-digit phone number", error(main, R.id.phone));
        AppDriver.screenshot(main, "accounts-create-account");
        assertNull(ShadowDialog.getLatestDialog());

        // A valid form for an email the service already holds is refused with a dialog, not a
        // local error.
        fillAccountForm(main, "user@example.com", "secret1", "secret1", "3105550100");
        String exists = "An account with this email already exists. Please sign in.";
        assertTrue(AppDriver.waitFor(() -> dialog(exists) != null, 15000));
        dialog(exists).dismiss();

        // 28 days in milliseconds is 28 × 24 × 3600 × 1000 = 2,419,200,000, which is larger than
        // Integer.MAX_VALUE. The long literal 28L keeps the product from overflowing. The time is
        // taken before the form is sent, so the expiry must come after it.
        long monthAhead = System.currentTimeMillis() + 28L * 24 * 3600 * 1000;
        fillAccountForm(main, "new@example.com", "abc", "abc", "");
        // Sign-up ends when the app starts its next activity.
        assertTrue(AppDriver.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000));
        assertTrue(AppDriver.launchNext() instanceof Tutorial);
        assertTrue(prefs().getBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, false));
        long expiration = prefs().getLong(CodeOneConstants.PURCHASE_SUBSCRIPTION_EXPIRATION, 0);
        // The expiry must fall strictly between 28 and 32 days after the time captured before
        // sign-up.
        assertTrue(expiration > monthAhead && expiration < monthAhead + 4L * 24 * 3600 * 1000);
        assertTrue(AccountManager.SubscriptionManager.isSubscriptionValid(main));
        assertEquals("abc", Crypto.decrypt(KEY, prefs().getString(CodeOneConstants.PREFS_PASSWORD, null)));
        // The new subscription reaches the service, and the app records that the server knows of
        // it.
        assertTrue(AppDriver.waitFor(() -> service.subscriptions().containsKey("new@example.com")
                && prefs().getBoolean(CodeOneConstants.PURCHASE_SERVER_IS_AWARE, false), 15000));
        // The new subscriber's device codes include the weather codes SV and TS.
        assertTrue(AppDriver.waitFor(() -> service.deviceAlerts().values().stream().anyMatch(a -> a.contains("SV") && a.contains("TS")), 15000));
    }

    @Test
    public void phoneTutorialShowsFourPicturesThenLocationPageThenMain() throws Exception {
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        int[] pictures = {R.drawable.tutorial_phone_1, R.drawable.tutorial_phone_2, R.drawable.tutorial_phone_3, R.drawable.tutorial_phone_4};
        // Four picture pages and one location page, five pages in all.
        assertPages(pager, pictures);
        AppDriver.screenshot(tutorial, "accounts-tutorial");
        // Four taps on Next reach the last page, where the button reads "Done".
        for (int i = 0; i < pictures.length; i++) {
            click(tutorial, R.id.tutorial_next);
            AppDriver.settle(100);
        }
        assertEquals("Done", ((TextView) tutorial.findViewById(R.id.tutorial_next)).getText().toString());
        // One second of settling lets the page change finish before the screenshot.
        AppDriver.settle(1000);
        AppDriver.screenshot(tutorial, "accounts-tutorial-location");
        // "Done" finishes the tutorial and starts MainActivity.
        click(tutorial, R.id.tutorial_next);
        assertTrue(tutorial.isFinishing());
        assertTrue(AppDriver.launchNext() instanceof MainActivity);
    }

    @Test
    @Config(qualifiers = "fr-sw600dp")
    public void tabletTutorialInFrenchShowsThreePicturesThenLocationPage() throws Exception {
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        assertPages(tutorial.findViewById(R.id.tutorial_pager), new int[]{R.drawable.tutorial_tablet_portrait_1_fr,
                R.drawable.tutorial_tablet_portrait_2_fr, R.drawable.tutorial_tablet_portrait_3_fr});
    }

    @Test
    public void sessionCookieOutlivesRestartAndA401RelogsInWithStoredCredentials() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(main, "user@example.com", "secret1");
        // Dropping both cached HTTP clients makes createOkClient build a new one, as after a
        // restart. The session cookie must then come back from the new client's cookie jar.
        CodeRED.getInstance().setOkClient(null);
        RetrofitAdapter.okHttpClient = null;
        HttpUrl base = HttpUrl.get(CodeOneConstants.MOBILE_SERVICE_BASE_URI);
        assertTrue(RetrofitAdapter.createOkClient(true).cookieJar().loadForRequest(base).stream().anyMatch(c -> c.name().equals("session")));

        // Changing the account's password on the service means a fresh sign-in with the stored
        // credentials would not match. The location update that follows must therefore succeed on
        // the session alone.
        service.accounts().get("user@example.com").put("Password", "changed");
        // The test sees the update as the service's device record taking the new latitude.
        new DeviceInfo(main).updateLocation(main, location(34.05), true);
        assertTrue(AppDriver.waitFor(() -> "34.05".equals(device().get("Latitude")), 15000));
        assertTrue(prefs().getBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, false));

        // After service.reset() the next update must still land and the login flag must stay set.
        // The CodeRED client that was cleared earlier must exist again.
        service.reset();
        new DeviceInfo(main).updateLocation(main, location(34.1), true);
        assertTrue(AppDriver.waitFor(() -> "34.1".equals(device().get("Latitude")), 15000));
        assertTrue(prefs().getBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, false));
        assertNotNull(CodeRED.getInstance().okClient);
    }

    @Test
    public void expiredSignedInUserLosesWeatherAlertsWithANoticeOnceADay() throws Exception {
        // Community and severe codes are preset so the service first holds the combined
        // "CRE|SV|TO".
        prefs().edit().putString("community", "CRE").putString("severe", "SV|TO").commit();
        signIn(Robolectric.buildActivity(MainActivity.class).setup().get(), "user@example.com", "secret1");
        assertTrue(AppDriver.waitFor(() -> service.deviceAlerts().containsValue("CRE|SV|TO"), 15000));
        // This launch finds the subscription expired. It removes the severe codes from
        // preferences, shows the notice, and cuts the device's codes down to the community code.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(prefs().getString("severe", null));
        String notice = "Your subscription has expired, so weather alerts are turned off.";
        assertNotNull(dialog(notice));
        assertTrue(AppDriver.waitFor(() -> service.deviceAlerts().containsValue("CRE"), 15000));
        dialog(notice).dismiss();
        // A second launch after dismissing the notice shows it no more, as the test name puts it,
        // once a day.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(dialog(notice));
    }

    @Test
    public void validSubscriptionTheServiceDoesNotKnowIsSyncedAndOfflineResentThreeTimes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.create_account_button);
        AppDriver.settle(100);
        fillAccountForm(main, "month@example.com", "abc", "abc", "");
        assertTrue(AppDriver.waitFor(() -> AccountManager.SubscriptionManager.isServerAwareOfPurchase(main), 15000));
        prefs().edit().clear().commit(); // the app's data is cleared: the sign-in below learns the month from the service

        signIn(Robolectric.buildActivity(MainActivity.class).setup().get(), "month@example.com", "abc");
        // Signing in restores a valid subscription from the service, but the app does not yet mark
        // the server as aware of it.
        assertTrue(AccountManager.SubscriptionManager.isSubscriptionValid(main));
        assertFalse(AccountManager.SubscriptionManager.isServerAwareOfPurchase(main));
        // With the service's subscription list emptied, the next launch has to send the
        // subscription again.
        service.subscriptions().clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppDriver.waitFor(() -> AccountManager.SubscriptionManager.isServerAwareOfPurchase(main), 15000));
        assertTrue(service.subscriptions().containsKey("month@example.com"));

        // With the service stopped every send fails, and resetting the aware flag makes
        // checkExpiration try again.
        service.stop();
        prefs().edit().putBoolean(CodeOneConstants.PURCHASE_SERVER_IS_AWARE, false).commit();
        ShadowLog.clear();
        main.checkExpiration();
        // Waits up to 3 s for more than four "Purchase" log lines, so an extra retry would show
        // up. Exactly four means the first attempt plus three resends.
        AppDriver.waitFor(() -> ShadowLog.getLogsForTag("Purchase").size() > 4, 3000);
        assertEquals(4, ShadowLog.getLogsForTag("Purchase").size());
    }

    /** The open dialog with this message, under any dialogs shown after it. */
    private static AlertDialog dialog(String message) {
        // Dialogs are scanned in the order they were shown, so the earliest open match wins.
        // contentEquals compares the text's characters, which also works when the message is
        // styled.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * The same private preference file the app reads and writes.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    private Map<String, String> device() {
        // Returns an empty map until the service has a record for this device's id, so polls on it
        // never throw.
        return service.devices().getOrDefault(DeviceInfo.mUniqueId, java.util.Collections.emptyMap());
    }

    private static Location location(double latitude) {
        // Only the latitude varies between calls; the longitude is fixed.
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(-118.25);
        return location;
    }

    private static Fragment content(MainActivity main) {
        // Runs pending main-looper work first, so queued fragment transactions are committed
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets the work it posts run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity, int id) {
        // Returns null when the field has no error set.
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Clicks the drawer row at that position and then waits 200 ms for the resulting screen
     * change.
     */
    private static void drawer(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        AppDriver.settle(200);
    }

    private static String lastDrawerItem(MainActivity main) {
        ListView list = main.findViewById(R.id.left_drawer);
        // The last drawer item reads "Sign in" or "Sign out" depending on the login state.
        return list.getAdapter().getItem(list.getAdapter().getCount() - 1).toString();
    }

    /** Signs in through the form and waits until the sign-in screen hands over to the next one. */
    private static void signIn(MainActivity main, String email, String password) {
        type(main, R.id.email, email);
        type(main, R.id.password, password);
        click(main, R.id.sign_in_button);
        // Sign-in finishes the current MainActivity when it succeeds, so finishing marks the
        // handover.
        assertTrue(AppDriver.waitFor(main::isFinishing, 15000));
    }

    private static MainActivity skip(MainActivity main) throws Exception {
        // Skipping starts a new MainActivity, which the helper launches and returns.
        click(main, R.id.skip_button);
        MainActivity next = (MainActivity) AppDriver.launchNext();
        AppDriver.settle(200);
        return next;
    }

    /** Fills the create-account form and sends it, granting the phone state when the app asks for it. */
    private static void fillAccountForm(MainActivity main, String email, String password, String confirm, String phone) {
        type(main, R.id.email, email);
        type(main, R.id.password, password);
        type(main, R.id.confirm_password, confirm);
        type(main, R.id.phone, phone);
        // Remembered so that a new permission request made by the click can be detected by
        // identity.
        Object asked = shadowOf(main).getLastRequestedPermission();
        click(main, R.id.create_button);
        // If the app asked for phone state during the create step, the test grants it and delivers
        // the result with the request's own code, so sign-up can continue.
        if (shadowOf(main).getLastRequestedPermission() != asked) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    /** Each picture page shows its picture; the last page asks for the location. */
    private static void assertPages(ViewPager pager, int[] pictures) {
        // Each picture has one page, plus one more page for location access.
        assertEquals(pictures.length + 1, pager.getAdapter().getCount());
        for (int i = 0; i < pictures.length; i++) {
            ViewGroup page = (ViewGroup) pager.getAdapter().instantiateItem(new FrameLayout(pager.getContext()), i);
            // Reads the ImageView's private mResource field by reflection to get the drawable
            // resource it was given.
            assertEquals(pictures[i], (int) ReflectionHelpers.getField((ImageView) page.getChildAt(0), "mResource"));
        }
        ViewGroup last = (ViewGroup) pager.getAdapter().instantiateItem(new FrameLayout(pager.getContext()), pictures.length);
        // On the last page, the first child of the second child holds the location title.
        View text = ((ViewGroup) last.getChildAt(1)).getChildAt(0);
        assertEquals(pager.getContext().getString(R.string.location_access_title), ((TextView) text).getText().toString());
    }
}
