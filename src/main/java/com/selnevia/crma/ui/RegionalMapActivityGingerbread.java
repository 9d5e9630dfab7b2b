/*
 * Shows the user's subscribed warnings on a Google map as clustered markers with area polygons,
 * either fetched from the mobile service or taken from a WarningModel passed in the launch extras.
 * onCreate reads the extras and asks for the map; onMapReady builds the marker and cluster
 * managers and then calls getContent, which either draws the warnings it already has or calls
 * initConnection to fetch them. callMobileService drops expired warnings from a successful reply
 * and hands the rest to addMapOverlays, which parses each area off the main thread and adds the
 * markers on the UI thread. On a failed reply it resends the request or signs in again with the
 * saved credentials, counting attempts in retry_count and retryLogin, which stay set across
 * callbacks. The requestInProgress flag blocks refresh while a fetch or a redraw is running, and
 * loadCancelled lets onResume restart a load that onStop cancelled.
 */
package com.selnevia.crma.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.selnevia.crma.AccountManager;
import com.selnevia.crma.CodeOneConstants;
import com.selnevia.crma.DeviceInfo;
import com.selnevia.crma.ErrorManager;
import com.selnevia.crma.R;
import com.selnevia.crma.adapters.CustomMarkerItemAdapter;
import com.selnevia.crma.location.utils.PlatformSpecificImplementationFactory;
import com.selnevia.crma.location.utils.base.SharedPreferenceSaver;
import com.selnevia.crma.util.ApiResponse;
import com.selnevia.crma.util.CodeRED;
import com.selnevia.crma.util.Crypto;
import com.selnevia.crma.util.RegionalMap;
import com.selnevia.crma.util.RetrofitAdapter;
import com.selnevia.crma.util.Util;
import com.selnevia.crma.util.WarningModel;
import com.selnevia.crma.util.WarningModel.Warning;
import com.selnevia.crma.util.WarningRenderer;
import com.selnevia.crma.widgets.AnimatingRelativeLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKBReader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegionalMapActivityGingerbread extends FragmentActivity implements OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener {

    /**
     * Upper bound for retry_count: in the general error branch a failing request is sent once and
     * then resent while the count is 0, 1 and 2, so four sends in all before the error is shown.
     */
    private static final int MAX_RETRY = 3;
    /**
     * The warning whose marker was tapped last; the info-window listener and onMapClick read it.
     */
    public WarningModel.Warning clickedClusterItem;
    public GoogleMap googleMap;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    protected SharedPreferenceSaver sharedPreferenceSaver;
    private ClusterManager<WarningModel.Warning> mClusterManager;
    private MarkerManager mMarkerManager;
    /**
     * Becomes non-zero after a successful relogin, so a later 401 shows an error instead of
     * starting another relogin; it is reset to 0 when retries run out or that error is shown.
     */
    private int retryLogin = 0;
    private AnimatingRelativeLayout statusRelativeLayout;
    private boolean shouldLoadHistoricAlert = false;
    /**
     * Taken from the launch extras; when true, getContent fetches again even if warnings were
     * passed in.
     */
    private boolean forceUpdate = false;
    /**
     * Cleared when the user denies the location permissions, so that setMapOptions stops asking
     * for them.
     */
    private boolean shouldAsk = true;
    private String historicDate = "";
    /**
     * Counts resends of the alert request across nested callMobileService calls, and the first
     * relogin in onFailure; compared against MAX_RETRY.
     */
    private int retry_count;
    private Call<ApiResponse> reloginCall;
    /**
     * True while a fetch or a redraw is running; refresh does nothing while it is set, and every
     * exit path of initConnection, the callbacks and addMapOverlays is meant to clear it.
     */
    private AtomicBoolean requestInProgress;
    /**
     * The last warnings loaded or passed in; initConnection sets it to null, so it only holds a
     * model once a reply succeeds.
     */
    private WarningModel mappedWarnings;
    /**
     * The warnings now on the map, where each warning's marker id is its index here; the same list
     * goes to WarningRenderer and to the RegionalMap polygon helpers.
     */
    private ArrayList<WarningModel.Warning> warningMarkerOptionsArray = new ArrayList<>();
    private Call<WarningModel> getAlertAmazonCall;
    private Call<WarningModel> getAlertAPICall;
    /** Set when onStop cancelled a load, so onResume starts it again. */
    private boolean loadCancelled;

    @Override
    protected void onResume() {
        super.onResume();
        // Only a load that was cancelled is restarted, so a normal resume does not send a second
        // request.
        if (loadCancelled) {
            loadCancelled = false;
            initConnection(RegionalMap.getSubscribedWarnings(this));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling makes Retrofit call onFailure with isCanceled() true, and that branch does
        // not resend or relogin.
        if (getAlertAmazonCall != null) {
            getAlertAmazonCall.cancel();
        }
        if (getAlertAPICall != null) {
            getAlertAPICall.cancel();
        }
        if (reloginCall != null) {
            reloginCall.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_regional_map);
        // DeviceInfo is built a second time only when no unique id was set and the phone-state
        // permission check passes.
        new DeviceInfo(this);
        if ((DeviceInfo.mUniqueId == null) && (RegionalMap.checkPhoneStatePermission(this))) {
            new DeviceInfo(this);
        }
        statusRelativeLayout = findViewById(R.id.status_window);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        prefs = getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        sharedPreferenceSaver = PlatformSpecificImplementationFactory.getSharedPreferenceSaver(this);
        RegionalMap.showSkipDialog(prefs, prefsEditor, this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            shouldLoadHistoricAlert = extras.getBoolean(CodeOneConstants.SP_KEY_LOAD_HISTORY, false);
            historicDate = extras.getString(CodeOneConstants.SP_KEY_LOAD_DATE);
            forceUpdate = extras.getBoolean(CodeOneConstants.UPDATE_MAP, false);
            // A caller can pass an already loaded model here, so getContent can draw it without
            // fetching.
            mappedWarnings = (WarningModel) extras.getSerializable("Warnings");
        }

        // Created before the map callback can call getContent, because initConnection and
        // addMapOverlays set it.
        requestInProgress = new AtomicBoolean();
        ImageButton zoomToMyLocationButton = findViewById(R.id.zoomToMyLocationButton);
        zoomToMyLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses this activity's own button, since setMapOptions turns off the built-in
                // location button.
                RegionalMap.zoomToMyLocation(googleMap, RegionalMapActivityGingerbread.this);
            }
        });
    }

    public void refresh() {
        // Skips the reload while a request is running or before the map is ready.
        if (!requestInProgress.get() && googleMap != null) {
            initConnection(RegionalMap.getSubscribedWarnings(this));
        }
    }

    private void setMapOptions() {
        // set my location button and zoom of map
        if (RegionalMap.checkLocationPermissions(this, shouldAsk)) {
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Stored before anything else here, because setMapOptions, setupClusterManager and
        // getContent all use the field.
        this.googleMap = googleMap;
        googleMap.setOnMapLoadedCallback(this);
        setMapOptions();

        // cluster manager to handle pinning on map
        mMarkerManager = new MarkerManager(googleMap);
        // Must run after mMarkerManager is created, since the cluster manager is built on it.
        setupClusterManager();

        googleMap.setOnCameraChangeListener(this);
        // Marker taps go to the cluster manager, which passes them to the cluster and item
        // listeners set in setupClusterManager.
        googleMap.setOnMarkerClickListener(mClusterManager);
        googleMap.setOnMapClickListener(this);

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                // Opens the warning from clickedClusterItem, which the item click listener set
                // just before its info window was shown.
                RegionalMap.showSelectedWarning(mappedWarnings, clickedClusterItem, requestInProgress, RegionalMapActivityGingerbread.this, shouldLoadHistoricAlert);
            }
        });

        // Runs last, so the cluster manager exists before addMapOverlays adds items.
        getContent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 15 with one granted result builds DeviceInfo again; code 12 needs both of
        // its two results granted to turn on the location layer.
        if (requestCode == 15) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new DeviceInfo(this);
            }
        } else if (requestCode == 12) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
                RegionalMap.zoomToMyLocation(googleMap, RegionalMapActivityGingerbread.this);
            } else {
                // A denial of either location permission stops later prompts from setMapOptions.
                shouldAsk = false;
            }
            // Set to false whether the permissions were granted or denied.
            CodeOneConstants.setAskingLocation(false);
        }
    }

    private void setupClusterManager() {
        // The cluster manager shares mMarkerManager, so its marker collection and the map's info
        // windows are handled by one marker manager.
        mClusterManager = new ClusterManager<>(this, googleMap, mMarkerManager);
        mClusterManager.setRenderer(new WarningRenderer(googleMap, mClusterManager, this, warningMarkerOptionsArray));
        // Info windows go through the marker manager, which gives the cluster's marker collection
        // the CustomMarkerItemAdapter set next.
        googleMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
        mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new CustomMarkerItemAdapter(this));

        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<WarningModel.Warning>() {

            @Override
            public boolean onClusterClick(final Cluster<WarningModel.Warning> cluster) {

                // Moves the camera to the cluster and then opens a list of its warnings; tapping a
                // row opens that warning.
                RegionalMap.focusOnCluster(cluster, googleMap);

                final ListView modeList = RegionalMap.createClusterDialog(cluster, RegionalMapActivityGingerbread.this);

                modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        RegionalMap.selectClusterItem(modeList, position, mappedWarnings, RegionalMapActivityGingerbread.this, shouldLoadHistoricAlert);

                    }
                });

                // Returning false does not consume the tap.
                return false;
            }
        });

        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<WarningModel.Warning>() {

            @Override
            public boolean onClusterItemClick(final Warning clickedItem) {

                // Stored for the info-window listener and onMapClick, even when no polygon is
                // drawn.
                clickedClusterItem = clickedItem;
                // Above the polygon zoom, onCameraChange draws the polygons in view, so a tap
                // there changes nothing more; at or below it only the tapped warning's polygon is
                // shown.
                if (googleMap.getCameraPosition().zoom > RegionalMap.getShowPolygonZoom(warningMarkerOptionsArray,
                		googleMap)) {
                    // Show only marker
                } else {
                    // show polygon only
                    PolygonOptions polygonOptions = clickedItem.polygonOptions;
                    // Style is set on the warning's own polygonOptions each time, before it is
                    // added to the map.
                    polygonOptions.fillColor(ContextCompat.getColor(RegionalMapActivityGingerbread.this, R.color.polygon_fill));
                    polygonOptions.strokeColor(ContextCompat.getColor(RegionalMapActivityGingerbread.this, R.color.polygon_line));
                    polygonOptions.strokeWidth(3);
                    // Each warning's polygon is removed and its selection cleared first, so at
                    // most one polygon is left on the map at this zoom.
                    for (int i = 0; i < warningMarkerOptionsArray.size(); i++) {
                        warningMarkerOptionsArray.get(i).markerSelected = false;
                        if (warningMarkerOptionsArray.get(i).polygon != null) {
                            warningMarkerOptionsArray.get(i).polygon.remove();
                            warningMarkerOptionsArray.get(i).polygon = null;
                        }
                        // Only the warning equal to the tapped one gets a new polygon and is
                        // marked selected.
                        if (warningMarkerOptionsArray.get(i).equals(clickedItem)) {
                            warningMarkerOptionsArray.get(i).polygon = googleMap
                                    .addPolygon(polygonOptions);
                            warningMarkerOptionsArray.get(i).markerSelected = true;
                        }

                    }

                }

                // Returning false does not consume the tap.
                return false;
            }
        });

    }

    @Override
    public void onMapLoaded() {
        // Runs once the map tiles have loaded, which is later than onMapReady.
        RegionalMap.zoomToMyLocation(googleMap, RegionalMapActivityGingerbread.this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // The same cancelling as in onDestroy; a cancelled alert call sets loadCancelled in its
        // onFailure, so onResume loads again.
        super.onStop();
        if (getAlertAmazonCall != null) {
            getAlertAmazonCall.cancel();
        }
        if (getAlertAPICall != null) {
            getAlertAPICall.cancel();
        }
        if (reloginCall != null) {
            reloginCall.cancel();
        }
    }

    private void showStatusView(String status, String details) {
        // The text is set first and then the view is made visible.
        statusRelativeLayout.show(status, details);
        statusRelativeLayout.setVisibility(View.VISIBLE);
    }

    private void initConnection(String subscribedWarnings) {
        // Set before any checks, so every early exit below must clear it again.
        requestInProgress.set(true);
        // Cleared so that a failed fetch does not leave old warnings to be drawn by a later
        // getContent.
        mappedWarnings = null;
        try {
            if (DeviceInfo.getDataConnection(RegionalMapActivityGingerbread.this)) {
                // With no subscriptions there is nothing to request, so an error is shown and the
                // flag is cleared.
                if (TextUtils.isEmpty(subscribedWarnings)) {
                    ErrorManager.showCustomMessageError(RegionalMapActivityGingerbread.this, getString(R.string.error_nothing_to_show),
                            getString(R.string.error_no_warnings_selected), null);

                    requestInProgress.set(false);
                    statusRelativeLayout.showErrorInfo();
                    return;
                }

                showStatusView(getString(R.string.please_wait), getString(R.string.loading_latest_warnings));
                statusRelativeLayout.showProgressBar(true);

                // Spaces around the comma-separated subscription list are trimmed before it is
                // sent.
                getAlerts(subscribedWarnings.trim());
            } else {
                ErrorManager.showNoConnectivityError(RegionalMapActivityGingerbread.this);
                requestInProgress.set(false);
            }
        } catch (Exception e) {
            // Any exception while checking the connection or starting the request shows an error
            // and clears the flag.
            ErrorManager.showRequestCouldNotBeCompletedAtThisTimeError(RegionalMapActivityGingerbread.this, null);
            statusRelativeLayout.showErrorInfo();
            requestInProgress.set(false);
        }
    }

    private void getAlerts(String phenomena) {
        // Passes straight on to callMobileService.
        callMobileService(phenomena);
    }

    /**
     * Method to call mobile service.
     */
    private void callMobileService(final String phenomena) {
        // A match against APPLICATION_LA_COUNTY picks the state base URI and getStateAPIAlerts;
        // otherwise the default base URI and getAPIAlerts are used, with the same timestamp,
        // application and subscription arguments.
        if ("crma" == CodeOneConstants.APPLICATION_LA_COUNTY) {
            getAlertAPICall = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI_STATE)
                    .getStateAPIAlerts(CodeOneConstants.getTimestamp(), CodeOneConstants.APPLICATION, phenomena);
        } else {
            getAlertAPICall = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI)
                    .getAPIAlerts(CodeOneConstants.getTimestamp(), CodeOneConstants.APPLICATION, phenomena);
        }

        // The retry_count is shared across calls and reset when retries run out or a load succeeds.
        getAlertAPICall.enqueue(new Callback<WarningModel>() {
            @Override
            public void onResponse(Call<WarningModel> call, Response<WarningModel> response) {
                // Stays 0 when the reply is null, and that case falls into the general retry
                // branch.
                int code = 0;
                if (response != null && response.body() != null && response.body().code == CodeOneConstants.SUCCESS) {
                    WarningModel model = response.body();
                    Date currentDate = Calendar.getInstance().getTime();

                    // Cleaning: remove past warnings from json response
                    for (Iterator<Warning> it = model.data.warnings.iterator(); it.hasNext(); ) {
                        Warning w = it.next();
                        Date warningEndDate = Util.getDateFromString(w.ends);
                        if (warningEndDate.getTime() < currentDate.getTime()) {
                            it.remove();
                        } else {
                            // convert phenomena codes into actual strings
                            CodeOneConstants.convertPhenomenaTitleString(w, RegionalMapActivityGingerbread.this);
                        }
                    }

                    // display all results on map
                    mappedWarnings = model;
                    // A successful load resets the shared counter, so the next failure starts with
                    // a full set of retries.
                    retry_count = 0;
                    addMapOverlays();
                } else {
                    // The service's own code in the body wins; the HTTP status is used only when
                    // there is no body, so an HTTP 403 with an empty body gives code 403.
                    if (response != null && response.body() != null) {
                        code = response.body().code;
                    } else if (response != null && response.code() != CodeOneConstants.SUCCESS) {
                        code = response.code();
                    }
                    // On 403 the same request is re-sent up to MAX_RETRY times while signed in.
                    // After that the login screen is shown when this activity runs inside
                    // MainActivity, and an error otherwise.
                    if (code == 403/* unauthorized to access - might need to log in*/) {
                        if (CodeOneConstants.DEVELOPER_MODE) {
                            Log.d("Loading alerts", "(403)Failed to load alerts");
                        }
                        // While signed in the same request is resent, and each resend adds one to
                        // retry_count until MAX_RETRY.
                        if (AccountManager.isSignedIn(RegionalMapActivityGingerbread.this) && retry_count < MAX_RETRY) {
                            retry_count++;
                            callMobileService(phenomena);
                        } else {
                            retry_count = 0;
                            // User login needed
                            if (getParent() instanceof MainActivity) {
                                if (CodeOneConstants.DEVELOPER_MODE) {
                                    Log.d("Login In ", "Parent is MainActivity");
                                }
                                RegionalMap.gotoLoginFragment(true, RegionalMapActivityGingerbread.this);
                            } else {
                                ErrorManager.showCustomMessageError(RegionalMapActivityGingerbread.this,
                                        getString(R.string.error_general_title),
                                        getString(R.string.error_retrieving_warnings), null);
                                statusRelativeLayout.showErrorInfo();
                                requestInProgress.set(false);
                            }
                        }
                    } else if (code == 401/* unauthorized */) {
                        // A 401 after a relogin already succeeded, or after the user skipped
                        // login, ends with an error rather than another relogin.
                        if (retryLogin != 0 || prefs.getBoolean(CodeOneConstants.SP_KEY_HAS_SKIPPED_LOGIN, false)) {
                            ErrorManager.showCustomMessageError(RegionalMapActivityGingerbread.this,
                                    getString(R.string.error_general_title),
                                    getString(R.string.error_loading_warnings_return), null);
                            statusRelativeLayout.showErrorInfo();
                            requestInProgress.set(false);
                            retryLogin = 0;
                        } else {
                            String username = getUsername();
                            String password = getPassword();

                            // Missing or undecryptable credentials come back as null, so the login
                            // screen is shown instead of a relogin.
                            if (username == null || password == null) {
                                RegionalMap.gotoLoginFragment(true, RegionalMapActivityGingerbread.this);
                            } else {
                                // A successful relogin calls getContent, which fetches again
                                // because initConnection set mappedWarnings to null.
                                relogin(username, password);
                            }
                        }
                    } else {
                        // Any other code, including 0 for a null reply, is retried until
                        // MAX_RETRY.
                        if (retry_count < MAX_RETRY) {
                            retry_count++;
                            callMobileService(phenomena);
                        } else {
                            // No dialog is shown while the activity is finishing; the counters are
                            // still reset below.
                            if (!isFinishing()) {
                                ErrorManager.showCustomMessageError(RegionalMapActivityGingerbread.this,
                                        getString(R.string.error_general_title),
                                        getString(R.string.error_retrieving_warnings), null);
                                statusRelativeLayout.showErrorInfo();
                                requestInProgress.set(false);
                            }
                            retry_count = 0;
                            retryLogin = 0;
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<WarningModel> call, Throwable throwable) {
                if (CodeOneConstants.DEVELOPER_MODE) {
                    Log.d("Loading alerts", "(on Failure)Failed to load alerts");
                }
                // A call that onStop cancelled is neither resent nor followed by a relogin;
                // onResume loads again.
                if (call.isCanceled()) {
                    // requestInProgress is cleared so that onResume's restart is not blocked.
                    loadCancelled = true;
                    requestInProgress.set(false);
                    return;
                }
                if (retry_count < MAX_RETRY) {
                    // The first network failure, when the user has not skipped login, tries a
                    // relogin instead of resending; later failures resend.
                    if ((retry_count == 0) && !prefs.getBoolean(CodeOneConstants.SP_KEY_HAS_SKIPPED_LOGIN, false)) {
                        String username = getUsername();
                        String password = getPassword();

                        if (username == null || password == null) {
                            RegionalMap.gotoLoginFragment(true, RegionalMapActivityGingerbread.this);
                            return;
                        } else {
                            relogin(username, password);
                            // Counted as an attempt, so the next failure resends instead of
                            // signing in again.
                            retry_count++;
                        }
                    } else {
                        retry_count++;
                        callMobileService(phenomena);
                        // Each resend from this branch clears retryLogin, so a later 401 may
                        // relogin again.
                        retryLogin = 0;
                    }
                } else {
                    if (!isFinishing()) {
                        ErrorManager.showCustomMessageError(RegionalMapActivityGingerbread.this, getString(R.string.error_general_title),
                                getString(R.string.error_retrieving_warnings), null);
                        statusRelativeLayout.showErrorInfo();
                    }
                    retry_count = 0;
                    retryLogin = 0;
                }
                // Cleared when this branch ends, even when a resend is still on its way.
                requestInProgress.set(false);
            }
        });
    }

    public void getContent() {
        // The subscription count saved by the last fetch, 0 if none was saved.
        int lastSubscriptionCount = prefs.getInt(CodeOneConstants.SP_KEY_LAST_ALERT_SUBSCRIPTION_COUNT, 0);
        String phenomena = RegionalMap.getSubscribedWarnings(this);
        // Historic alerts are drawn only from the warnings passed in and are never fetched.
        if (shouldLoadHistoricAlert) {
            addMapOverlays();
        } else {
            // Without usable warnings a fetch is needed whatever the other settings say.
            if ((mappedWarnings == null) || (mappedWarnings.data == null) || (mappedWarnings.data.warnings == null)) {
                initConnection(phenomena);
            } else {
                // Counts comma-separated entries: for "a,b,c" the count is 3, and if 2 was saved
                // the warnings are fetched again and 3 is stored.
                int currentSubscriptionCount = TextUtils.split(phenomena, ",").length;
                // A fetch also happens when RegionalMap.recycleAlerts() returns true or the
                // forceUpdate extra was set; otherwise the passed warnings are drawn again.
                if (RegionalMap.recycleAlerts() || (lastSubscriptionCount != currentSubscriptionCount) || forceUpdate) {
                    prefsEditor.putInt(CodeOneConstants.SP_KEY_LAST_ALERT_SUBSCRIPTION_COUNT, currentSubscriptionCount);
                    sharedPreferenceSaver.savePreferences(prefsEditor, false);
                    initConnection(phenomena);
                } else {
                    addMapOverlays();
                }
            }
        }
    }

    /**
     * Reads the encrypted user name and decrypts it; a missing value or any decrypt exception
     * gives null, which callers treat as needing the login screen.
     */
    private String getUsername() {
        SharedPreferences prefs = getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        try {
            String userName = prefs.getString(CodeOneConstants.PREFS_USERNAME, null);
            if (userName != null) {
                return Crypto.decrypt("YOUR_CREDENTIALS_KEY", userName);
            } else {
                return null;
            }
        } catch (Exception e) {
            if (CodeOneConstants.DEVELOPER_MODE) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Same as getUsername, but for the stored password.
     */
    private String getPassword() {
        SharedPreferences prefs = getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        try {
            String password = prefs.getString(CodeOneConstants.PREFS_PASSWORD, null);
            if (password != null) {
                return Crypto.decrypt("YOUR_CREDENTIALS_KEY", password);
            } else {
                return null;
            }
        } catch (Exception e) {
            if (CodeOneConstants.DEVELOPER_MODE) {
                e.printStackTrace();
            }
            return null;
        }
    }

    protected void relogin(String username, String password) {
        // The client on the CodeRED instance is set to null before signing in, and is set again
        // from RetrofitAdapter.getOkClient only when the login succeeds.
        final CodeRED codeRED = CodeRED.getInstance();
        codeRED.setOkClient(null);
        // Login always uses MOBILE_SERVICE_BASE_URI, even when alerts are fetched from the state
        // URI.
        reloginCall = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI).login(CodeOneConstants.getTimestamp(), CodeOneConstants.APPLICATION,
                username, password);
        reloginCall.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response != null && response.body() != null && response.body().code == CodeOneConstants.SUCCESS) {
                    codeRED.setOkClient(RetrofitAdapter.getOkClient());
                    // The editor may be recreated here in case prefs or the editor is null when
                    // this callback runs.
                    if (prefsEditor == null) {
                        if (prefs == null) {
                            prefs = getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
                        }
                        prefsEditor = prefs.edit();
                    }
                    prefsEditor.putBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, true);
                    // commit writes synchronously, so the active-login flag is saved before
                    // getContent starts a new fetch.
                    prefsEditor.commit();
                    getContent();
                    // Incremented after getContent starts the async fetch, so that fetch's
                    // callback already sees a non-zero retryLogin.
                    retryLogin++;
                } else {
                    // A login reply without the success code goes straight to the login screen.
                    RegionalMap.gotoLoginFragment(true, RegionalMapActivityGingerbread.this);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable throwable) {
                // Only show on failure where call was not canceled; a cancelled one loads again
                // in onResume.
                if (!call.isCanceled()) {
                    RegionalMap.gotoLoginFragment(true, RegionalMapActivityGingerbread.this);
                } else {
                    // A cancelled relogin is not treated as a failed login; onResume starts the
                    // load again.
                    loadCancelled = true;
                }
            }
        });
    }

    private void addMapOverlays() {
        // Set again here because draws can start from getContent without initConnection.
        requestInProgress.set(true);
        try {
            // Cluster items, every shape on the map and the marker list are all cleared, so a
            // redraw starts from an empty map.
            mClusterManager.clearItems();
            googleMap.clear();
            warningMarkerOptionsArray.clear();

            showStatusView(getString(R.string.results_received), getString(R.string.drawing_on_map));
            statusRelativeLayout.showProgressBar(true);
            if ((mappedWarnings != null) && (mappedWarnings.data != null) && (mappedWarnings.data.warnings != null)) {
                final List<Warning> warningList = mappedWarnings.data.warnings;
                // Decoding and parsing the area geometry runs off the main thread; the parsed
                // warnings join the marker list and the cluster manager on the UI thread in
                // onPostExecute. The flag set at the start is cleared in onPostExecute or on an
                // error path, so refresh stays blocked until drawing ends.
                final List<Warning> parsed = new ArrayList<>();
                // The parsing below runs on a background thread and must not touch the map; only
                // onPostExecute adds markers.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        Warning warning;
                        byte[] binaryArea;
                        ArrayList<ArrayList<LatLng>> shapes;
                        for (int i = 0, len = warningList.size(); i < len; i++) {
                            warning = warningList.get(i);
                            try {
                                // The area field is Base64 text of a WKB geometry. A field that
                                // does not decode skips this warning only.
                                binaryArea = Base64.decode(warning.area, Base64.DEFAULT);
                                // Reset for each warning, so a failed conversion does not reuse
                                // the previous warning's rings.
                                shapes = null;
                                WKBReader wkbReader = new WKBReader();
                                Geometry geometry = wkbReader.read(binaryArea);
                                if (geometry != null) {
                                    try {
                                        // Geometry text is turned into lists of points; if this
                                        // throws, an error is shown and the flag cleared, but the
                                        // warning is still added below without polygonOptions.
                                        shapes = Util.wktToGeopoints(geometry.toText());
                                    } catch (Exception e) {
                                        ErrorManager.showCustomMessageError(RegionalMapActivityGingerbread.this, getString(R.string.error_general_title),
                                                getString(R.string.error_out_of_memory), null);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                statusRelativeLayout.showErrorInfo();

                                            }
                                        });
                                        requestInProgress.set(false);
                                    }
                                }

                                if (shapes != null) {
                                    // Every ring goes into the one polygonOptions, in turn, so a
                                    // multi-part area keeps all its parts.
                                    PolygonOptions polygonOptions = new PolygonOptions();
                                    for (ArrayList<LatLng> arrayPoints : shapes) {
                                        // Each ring is copied into an array because
                                        // PolygonOptions.add takes the points as varargs.
                                        LatLng[] geopoints = new LatLng[arrayPoints.size()];
                                        for (int j = 0; j < geopoints.length; j++) {
                                            geopoints[j] = arrayPoints.get(j);
                                        }

                                        polygonOptions.add(geopoints);
                                    }
                                    warning.polygonOptions = polygonOptions;
                                }

                                // convert phenomena codes into actual strings
                                CodeOneConstants.convertPhenomenaTitleString(warning, RegionalMapActivityGingerbread.this);
                                // Only warnings that reach this point are drawn; one that throws
                                // earlier is skipped and the loop goes on.
                                parsed.add(warning);
                            } catch (Exception e) {
                                if (CodeOneConstants.DEVELOPER_MODE) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        try {
                            // Marker ids follow the order of insertion: three parsed warnings get
                            // ids 0, 1 and 2, matching their index in warningMarkerOptionsArray.
                            for (Warning warning : parsed) {
                                warningMarkerOptionsArray.add(warning);
                                // markerID is the index in marker array
                                warning.setMarkerId(warningMarkerOptionsArray.size() - 1);
                                mClusterManager.addItem(warning);
                            }
                            statusRelativeLayout.showProgressBar(false);
                            // A refresh button is offered only for live warnings, not historic
                            // ones.
                            if (!shouldLoadHistoricAlert) {
                                statusRelativeLayout.showRefreshButton(true);
                            }
                            // The count is the size of the model's list, so it also counts
                            // warnings whose area could not be decoded.
                            int count = (mappedWarnings.data.warnings != null)
                                    ? mappedWarnings.data.warnings.size() : 0;
                            String title = shouldLoadHistoricAlert
                                    ? (getString(R.string.historical_alerts) + " " + count)
                                    : (getString(R.string.main_title_regional_map) + " "
                                    + count);
                            String lastUpdated = getString(R.string.last_updated) + " "
                                    + Util.getFormattedDateString(Calendar.getInstance()
                                    .getTimeInMillis());
                            // Historic loads show the date passed in the extras; live loads show
                            // when the drawing ended.
                            String subTitle = shouldLoadHistoricAlert ? historicDate
                                    : lastUpdated;
                            showStatusView(title, subTitle);
                            requestInProgress.set(false);

                            // Refresh polygon visibility once the markers are drawn
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onCameraChange(googleMap.getCameraPosition());
                                }
                            }, 500);
                        } catch (NullPointerException e) {
                            // A null value met while adding markers or building the titles shows
                            // its own error message and clears the flag.
                            ErrorManager.showCustomMessageError(
                                    RegionalMapActivityGingerbread.this,
                                    getString(R.string.error_general_title),
                                    getString(R.string.error_displaying_warnings_8), null);
                            statusRelativeLayout.showErrorInfo();
                            requestInProgress.set(false);
                        } catch (Exception e) {
                            ErrorManager.showCustomMessageError(RegionalMapActivityGingerbread.this,
                                    getString(R.string.error_general_title),
                                    getString(R.string.error_displaying_warnings_9),
                                    null);
                            statusRelativeLayout.showErrorInfo();
                            requestInProgress.set(false);
                        }
                    }
                }.execute();

            }
        } catch (Exception e) {
            // Errors thrown before the task starts, while clearing the map or showing the status,
            // end here.
            ErrorManager.showCustomMessageError(RegionalMapActivityGingerbread.this,
                    getString(R.string.error_general_title),
                    getString(R.string.error_displaying_warnings), null);
            statusRelativeLayout.showErrorInfo();
            requestInProgress.set(false);
        } catch (OutOfMemoryError oome) {
            // Running out of memory while clearing or setting up the draw shows its own message
            // and clears the flag.
            ErrorManager.showCustomMessageError(RegionalMapActivityGingerbread.this,
                    getString(R.string.error_general_title),
                    getString(R.string.error_displaying_all_warnings), null);
            statusRelativeLayout.showErrorInfo();
            requestInProgress.set(false);
        }

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Above the polygon zoom the polygons of markers inside the visible bounds are drawn; at
        // or below it the drawn polygons are removed, and the field is replaced by what each
        // helper returns.
        if (cameraPosition.zoom > RegionalMap.getShowPolygonZoom(warningMarkerOptionsArray,
        		googleMap)) {
            // Show polygons only
            warningMarkerOptionsArray = RegionalMap.showPolygonsInView(
                    RegionalMap.getShownMarkers(googleMap.getProjection()
                            .getVisibleRegion().latLngBounds),
                    warningMarkerOptionsArray, googleMap, this);
        } else {
            warningMarkerOptionsArray = RegionalMap
                    .removeShownPolygons(warningMarkerOptionsArray);
        }
        if (mClusterManager != null) {
            // Reclusters after every camera move, once setupClusterManager has run.
            mClusterManager.cluster();
        }

    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A map tap only deselects a marker whose polygon is drawn; at or below the polygon zoom
        // the polygon is also removed, while above it onCameraChange decides which polygons are
        // shown.
        if ((clickedClusterItem != null) && (clickedClusterItem.polygon != null)) {
            // deselect the clicked marker
            clickedClusterItem.markerSelected = false;
            if (googleMap.getCameraPosition().zoom <= RegionalMap.getShowPolygonZoom(
                    warningMarkerOptionsArray, googleMap)) {
                clickedClusterItem.polygon.remove();
                clickedClusterItem.polygon = null;
            }
        }
    }

}
