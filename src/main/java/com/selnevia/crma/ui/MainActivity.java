/*
 * Sets up the navigation drawer and decides, on first creation, whether R.id.content_frame gets
 * the sign-in screen or the map section. All content changes go through switchContent. Each
 * onCreate also starts the location service, requests activity updates and checks the
 * subscription. Permission results go to CreateAccountFragment for the phone-state request code,
 * and otherwise to the activity hosted by a MyMapFragment.
 */
package com.selnevia.crma.ui;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.ActivityRecognition;
import com.selnevia.crma.AccountManager;
import com.selnevia.crma.CodeOneConstants;
import com.selnevia.crma.DeviceInfo;
import com.selnevia.crma.ErrorManager;
import com.selnevia.crma.Host.MyMapFragment;
import com.selnevia.crma.R;
import com.selnevia.crma.location.LocationUpdateService;
import com.selnevia.crma.ui.fragments.CreateAccountFragment;
import com.selnevia.crma.ui.fragments.HistoryFragment;
import com.selnevia.crma.ui.fragments.LoginFragment;
import com.selnevia.crma.ui.fragments.NearMeFragment;
import com.selnevia.crma.ui.fragments.PushNotificationFragment;
import com.selnevia.crma.util.CodeRED;
import com.selnevia.crma.util.DetectionService;
import com.selnevia.crma.util.FireForgetRequests;
import com.selnevia.crma.util.PushQueue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The main screen: a navigation drawer over R.id.content_frame, which holds the chosen section or
 * the sign-in screen.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Null until the first onCreate of this activity sets it.
     */
    public static String PACKAGE_NAME;

    /**
     * Marks the phone-state request in onRequestPermissionsResult; any other code goes to the
     * hosted map activity.
     */
    private static final int REQUEST_CODE_PHONE = 10;
    /**
     * In milliseconds, so activity updates are requested about once a minute.
     */
    private static final long ACTIVITY_UPDATE_INTERVAL = 60000L;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PACKAGE_NAME = getPackageName();
        setContentView(R.layout.activity_main);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        // Built without a toolbar, so it drives the activity's own action bar.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerList.setOnItemClickListener((parent, view, position, id) -> selectItem(position));

        SharedPreferences sp = getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, MODE_PRIVATE);
        // For example, a user who skipped sign-in but has SP_KEY_BUY_SUBSCRIPTION set is still
        // sent to sign-in.
        boolean showLogin = !DeviceInfo.isUserLoggedInOrSkipped(this) || sp.getBoolean(CodeOneConstants.SP_KEY_BUY_SUBSCRIPTION, false);
        if (showLogin) {
            // Clears SP_KEY_BUY_SUBSCRIPTION as well, so that flag forces sign-in only once.
            resetLoginPrefs();
        }
        setupNavigationDrawer(false);
        // After recreation the FragmentManager restores the shown fragment, so nothing new is
        // added.
        if (savedInstanceState == null) {
            if (showLogin) {
                switchContent(new LoginFragment());
            } else {
                // Position 1 is the map section.
                selectItem(1);
            }
        }

        // The intent extra reuses the preference key's string as its name.
        if (getIntent().getBooleanExtra(CodeOneConstants.SP_KEY_PUSH_QUEUE, false)) {
            PushQueue.consume(this);
        }
        // Runs on every onCreate, including recreation, so each one triggers another location
        // report.
        startService(new Intent(this, LocationUpdateService.class));
        requestActivityUpdates();
        checkExpiration();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after restore, so the drawer indicator matches whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home taps are taken by the toggle to open or close the drawer.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Fills the drawer with the sections; the last entry signs in or out as the login state says.
     */
    public void setupNavigationDrawer(boolean openDrawer) {
        String[] sections = getResources().getStringArray(R.array.drawer_sections);
        // Only the last entry changes. selectItem treats every position above 4 as this
        // sign-in/out entry.
        sections[sections.length - 1] = getString(AccountManager.isSignedIn(this) ? R.string.drawer_sign_out : R.string.action_sign_in);
        mDrawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sections));
        if (openDrawer) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    private void selectItem(int position) {
        switch (position) {
            case 0:
                switchContent(new NearMeFragment());
                break;
            case 1:
                switchContent(new MyMapFragment());
                break;
            case 2:
                switchContent(new HistoryFragment());
                break;
            case 3:
                switchContent(new PushNotificationFragment());
                break;
            case 4:
                // Settings opens as a separate activity, so the content frame is left as it was
                // and the drawer is closed here.
                mDrawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                // Sign-in and sign-out both take this path; the drawer is rebuilt so its last
                // label follows the new state.
                resetLoginPrefs();
                setupNavigationDrawer(false);
                switchContent(new LoginFragment());
                break;
        }
    }

    public void switchContent(Fragment fragment) {
        // commit() applies the replace later on the main thread, and throws if it is called after
        // the state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Clears the login state and the signed-in client, so the sign-in screen starts afresh.
     */
    public void resetLoginPrefs() {
        // commit writes before the client is cleared, so a reader sees the signed-out flags at
        // once.
        getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, MODE_PRIVATE).edit()
                .putBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, false)
                .putBoolean(CodeOneConstants.SP_KEY_HAS_SKIPPED_LOGIN, false)
                .putBoolean(CodeOneConstants.SP_KEY_BUY_SUBSCRIPTION, false)
                .commit();
        CodeRED.getInstance().setOkClient(null);
    }

    /**
     * For a signed-in user: an invalid subscription drops the weather alerts and shows the expiry
     * notice at most once a day; a valid one the service does not know yet is synced.
     */
    public void checkExpiration() {
        // Users who skipped sign-in or never signed in are not checked.
        if (!DeviceInfo.isUserLoggedIn(this)) {
            return;
        }
        if (AccountManager.SubscriptionManager.isSubscriptionValid(this)) {
            // The sync is sent only while the service is not known to have the purchase.
            if (!AccountManager.SubscriptionManager.isServerAwareOfPurchase(this)) {
                FireForgetRequests.syncSubscriptionInfo(this);
            }
            return;
        }
        // Sent on every call with an invalid subscription; only the notice is limited to once a
        // day.
        FireForgetRequests.unsubscribeWeather(this);
        SharedPreferences sp = getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, MODE_PRIVATE);
        // The date is in the device's default time zone, so the notice can show again after local
        // midnight.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (!today.equals(sp.getString(CodeOneConstants.SP_KEY_EXP_DIALOG_SHOWN_TODAY, null))) {
            // Stored before the dialog is shown, so a repeat call the same day finds it.
            sp.edit().putString(CodeOneConstants.SP_KEY_EXP_DIALOG_SHOWN_TODAY, today).commit();
            ErrorManager.showCustomMessageError(this, getString(R.string.subscription_expired_title),
                    getString(R.string.subscription_expired_message), null);
        }
    }

    private void requestActivityUpdates() {
        Intent intent = new Intent(this, DetectionService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across onCreates. It is
        // mutable because activity recognition fills in the result extras.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        try {
            // A failure reported later is only logged; a missing permission throws at once and is
            // caught below.
            ActivityRecognition.getClient(this).requestActivityUpdates(ACTIVITY_UPDATE_INTERVAL, pendingIntent)
                    .addOnFailureListener(e -> Log.w("MainActivity", "No activity updates", e));
        } catch (SecurityException e) {
            Log.w("MainActivity", "No activity recognition permission", e);
        }
    }

    /**
     * Only checks the permission; it never requests it.
     */
    public static boolean isWriteStoragePermissionGranted(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only checks the permission; it never requests it.
     */
    public static boolean isReadStoragePermissionGranted(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the phone state, which the device id may use; the answer reaches
     * onRequestPermissionsResult, which then goes on with the form that asked.
     */
    public static void checkPhoneStatePermission(Activity activity, int requestCode, boolean showRationale) {
        // The explanation is shown only when the caller asks for it and the platform says a
        // rationale fits. The request below is made either way, so both can appear together.
        if (showRationale && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
            ErrorManager.showCustomMessageError(activity, activity.getString(R.string.error_message_title),
                    activity.getString(R.string.permission_phone_state_snackbar), null);
        }
        // The answer arrives at the activity's onRequestPermissionsResult with this same request
        // code.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whichever fragment currently fills the content frame.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (requestCode == REQUEST_CODE_PHONE) {
            // Builds a DeviceInfo only for what its constructor does; the object is discarded.
            // This runs whether or not the permission was granted, and createAccount is retried
            // only when the account form is showing.
            new DeviceInfo(this);
            if (current instanceof CreateAccountFragment) {
                ((CreateAccountFragment) current).createAccount();
            }
        } else if (current instanceof MyMapFragment && ((MyMapFragment) current).getLocalActivityManager().getCurrentActivity() != null) {
            // The hosted map asked through this activity (location 12, phone state 15).
            ((MyMapFragment) current).getLocalActivityManager().getCurrentActivity()
                    .onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
