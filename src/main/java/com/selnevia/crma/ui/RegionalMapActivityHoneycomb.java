/*
 * Shows the user's subscribed warnings as clustered markers and outlines on a Google map hosted in
 * an Aeris map view, with an optional radar or satellite tile layer. Startup waits for two
 * asynchronous events: the map callback and the Aeris layer preload. Whichever arrives second
 * calls the no-argument onMapReady, which wires the listeners and the cluster manager and then
 * calls getContent. getContent either reuses the warnings passed in the intent or calls
 * initConnection, which fetches alerts through Retrofit; callMobileService drops expired warnings,
 * retries, and may log in again with stored credentials. addMapOverlays parses each warning's area
 * off the UI thread, then clusters the results, and the shared requestInProgress flag blocks
 * refresh while a load or draw runs.
 */
package com.selnevia.crma.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.aerisweather.aeris.maps.AerisMapContainerView;
import com.aerisweather.aeris.maps.AerisMapOptions;
import com.aerisweather.aeris.maps.AerisMapView;
import com.aerisweather.aeris.maps.AnimationController;
import com.aerisweather.aeris.maps.MapViewActivity;
import com.aerisweather.aeris.model.AerisPermissions;
import com.aerisweather.aeris.tiles.AerisAmp;
import com.aerisweather.aeris.tiles.AerisAmpGetLayersTask;
import com.aerisweather.aeris.tiles.AerisAmpLayer;
import com.aerisweather.aeris.tiles.AerisAmpOnGetLayersTaskCompleted;
import com.aerisweather.aeris.tiles.AerisTile;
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
import com.selnevia.crma.util.WarningRenderer;
import com.selnevia.crma.widgets.AnimatingRelativeLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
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
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegionalMapActivityHoneycomb extends MapViewActivity implements
        GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMapClickListener, OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener  {


    /**
     * Upper bound on retry_count. In the generic error branch, starting from 0, a failing request
     * is sent at most four times: the first call plus three resends, with counts 1, 2 and 3. The
     * fourth failure finds 3 < 3 false and reports an error.
     */
    private static final int MAX_RETRY = 3;
    /**
     * Null until the map callback delivers it. refresh checks it before loading, while the methods
     * reached from the map callbacks use it directly.
     */
    GoogleMap m_googleMap;
    protected AerisMapView m_aerisMapView;

    private AerisMapOptions m_mapOptions;
    /**
     * Together with m_isAmpReady, records which of the two startup callbacks has arrived. The
     * no-argument onMapReady runs only from a callback that finds the other flag already true.
     */
    private boolean m_isMapReady = false;
    private boolean m_isAmpReady = false;
    private AerisAmp m_aerisAmp;
    private AnimationController animationController;

    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    protected SharedPreferenceSaver sharedPreferenceSaver;

    /**
     * Counts successful relogins. The 401 branch tries a relogin only while this is 0, so a second
     * 401 right after a relogin shows an error and resets it to 0.
     */
    private int retryLogin = 0;
    /**
     * Taken from the intent's UPDATE_MAP extra. When true, getContent goes back to the server even
     * if warnings came with the intent.
     */
    private boolean forceUpdate = false;
    private Call<WarningModel> getAlertAmazonCall;
    private Call<WarningModel> getAlertAPICall;
    private AnimatingRelativeLayout statusRelativeLayout;
    /**
     * Cleared when the code 12 permission request is denied, and passed to
     * checkLocationPermissions each time setMapOptions runs.
     */
    private boolean shouldAsk = true;
    private boolean DEVELOPER_MODE = CodeOneConstants.DEVELOPER_MODE;
    /**
     * The warning behind the last tapped marker. onMapClick removes its outline, and an info
     * window tap opens it through showSelectedWarning.
     */
    public WarningModel.Warning clickedClusterItem;
    /**
     * The warning set being shown. It starts from the intent's Warnings extra, is nulled when
     * initConnection starts a load, and is replaced by the filtered server response.
     */
    private WarningModel mappedWarnings;
    /**
     * Warnings currently clustered on the map, in the order onPostExecute added them, so each
     * warning's marker id equals its index here. It is cleared at the start of every redraw.
     */
    private ArrayList<WarningModel.Warning> warningMarkerOptionsArray = new ArrayList<>();
    /**
     * Resend counter shared by onResponse and onFailure across recursive callMobileService calls.
     * It is reset to 0 on success and whenever retries run out.
     */
    private int retry_count;
    /**
     * True from the start of initConnection or addMapOverlays until drawing ends or an error path
     * clears it; refresh does nothing while it is set. It is atomic because the background parsing
     * task can also clear it.
     */
    private AtomicBoolean requestInProgress;
    private ClusterManager<WarningModel.Warning> mClusterManager;
    private MarkerManager mMarkerManager;
    private Call<ApiResponse> reloginCall;
    /** Set when onStop cancelled a load, so onResume starts it again. */
    private boolean loadCancelled;

    /**
     * Forwards resume to the Aeris view, then restarts a warning load if a cancelled request's
     * onFailure set loadCancelled while the activity was stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (m_aerisMapView != null)
            m_aerisMapView.onResume();
        if (loadCancelled) {
            loadCancelled = false;
            initConnection(RegionalMap.getSubscribedWarnings(this));
        }
    }

    /**
     * Cancels any pending alert or login request. A cancelled Retrofit call still reaches its
     * onFailure, which checks isCanceled and does not retry or open the login screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getAlertAmazonCall != null)
            getAlertAmazonCall.cancel();
        if (getAlertAPICall != null)
            getAlertAPICall.cancel();
        if (reloginCall != null)
            reloginCall.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_regional_map_aeris);

        // Constructed for its side effects only. It is built a second time below only when the
        // unique id is still null and phone state permission is granted.
        new DeviceInfo(this);

        if (DeviceInfo.mUniqueId == null && RegionalMap.checkPhoneStatePermission(this)) {
            new DeviceInfo(this);
        }

        //Add status window
        statusRelativeLayout = findViewById(R.id.status_window);

        AerisMapContainerView containerView = findViewById(R.id.mapView);
        // The AerisMapView comes from the container in the layout; it gets onCreate before
        // getMapAsync is called on it below.
        m_aerisMapView = containerView.getAerisMapView();

        //Initialize the AerisMapView object with the default options:
        m_aerisMapView.onCreate(savedInstanceState);

        //Initialize the AerisAmp and AerisMapOptions objects:
        if (CodeOneConstants.APPLICATION_LA_COUNTY == "crma") {
            m_aerisAmp = new AerisAmp("YOUR_AERIS_CLIENT_ID", "YOUR_AERIS_CLIENT_SECRET");
        } else {
            m_aerisAmp = new AerisAmp("YOUR_AERIS_CLIENT_ID", "YOUR_AERIS_CLIENT_SECRET_ALT");
        }
        m_mapOptions = new AerisMapOptions();

        //Set the AerisAmp object to be used by the AerisMapView:
        m_mapOptions.setAerisAMP(m_aerisAmp);

        // initialize the animationController
        animationController = new AnimationController(m_aerisMapView);

        // pre-load the AerisAMP layers asynchronously:
        try {
            // The preload reports back through GetLayersTaskCallback, which sets m_isAmpReady. If
            // the task cannot be started, the exception is caught here and m_isAmpReady stays
            // false, so the no-argument onMapReady waits on it.
            AerisAmpGetLayersTask aerisAmpGetLayersTask = new AerisAmpGetLayersTask(new GetLayersTaskCallback(), m_aerisAmp);
            aerisAmpGetLayersTask.execute();
        } catch (Exception e) {
            e.getMessage();
        }

        //initialize the AerisMapView object to be used as a GoogleMap object:
        m_aerisMapView.getMapAsync(this);

        // The named preference file and its editor are used by getContent for the stored
        // subscription count, by the 401 and network failure branches for the skipped login flag,
        // and by relogin.
        prefs = getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        sharedPreferenceSaver = PlatformSpecificImplementationFactory.getSharedPreferenceSaver(this);
        RegionalMap.showSkipDialog(prefs, prefsEditor, this);

        // Extras are optional. Without them forceUpdate stays false and mappedWarnings stays null,
        // so getContent will load from the server.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            forceUpdate = bundle.getBoolean(CodeOneConstants.UPDATE_MAP, false);
            mappedWarnings = (WarningModel) bundle.getSerializable("Warnings");
        }

        // Starts false, so refresh is accepted once the map exists.
        requestInProgress = new AtomicBoolean();

        ImageButton zoomToMyLocationButton = findViewById(R.id.zoomToMyLocationButton);
        zoomToMyLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Asks for location only when neither fine nor coarse access is granted; either
                 // one is enough to zoom to the user. The request uses code 15 and goes through
                 // the parent activity, which hands the result on, or through this one alone.
                 if (ActivityCompat.checkSelfPermission(RegionalMapActivityHoneycomb.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(RegionalMapActivityHoneycomb.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getParent() != null ? getParent() : RegionalMapActivityHoneycomb.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 15);
                }else {
                    RegionalMap.zoomToMyLocation(m_googleMap, RegionalMapActivityHoneycomb.this);
                }
            }
        });
    }

    /**
     * Fills the status panel with a title and text and makes it visible; callers then set its
     * progress bar and refresh button themselves.
     */
    private void showStatusView(String title, String info) {
        statusRelativeLayout.show(title, info);
        statusRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Load the latest warnings for the given subscription
     * @param subscribedWarnings - comma separated subscribed warning types
     */
    public void initConnection(String subscribedWarnings) {
        // Set before anything else so refresh cannot start a second load. Each branch that does
        // not reach getAlerts clears it again; on the getAlerts path it stays set until the
        // response is handled.
        requestInProgress.set(true);
        // Dropping the old list means that a later getContent, for example the one run after a
        // successful relogin, finds no data and loads from the server again.
        mappedWarnings = null;
        try {
            if(DeviceInfo.getDataConnection(this)) {
                if (!TextUtils.isEmpty(subscribedWarnings)) {
                    String splashTitle = getString(R.string.please_wait);
                    String splashInfo  = getString(R.string.loading_latest_warnings);
                    showStatusView(splashTitle, splashInfo);
                    statusRelativeLayout.showProgressBar(true);
                    statusRelativeLayout.showRefreshButton(false);
                    // trim only removes spaces around the whole string; it stays comma separated,
                    // the same form getContent splits on.
                    getAlerts(subscribedWarnings.trim());
                } else {
                    ErrorManager.showCustomMessageError(this, getString(R.string.error_nothing_to_show), getString(R.string.error_no_warnings_selected), null);
                    requestInProgress.set(false);
                    statusRelativeLayout.showErrorInfo();
                }
            } else {
                ErrorManager.showNoConnectivityError(this);
                requestInProgress.set(false);
            }

        } catch (Exception ex) {
            ErrorManager.showRequestCouldNotBeCompletedAtThisTimeError(this, null);
            statusRelativeLayout.showErrorInfo();
            requestInProgress.set(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 15 is the zoom button request. It runs DeviceInfo again when the first permission
        // came back granted.
        if (requestCode == 15) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new DeviceInfo(this);
            }
        } else if (requestCode == 12) {

            // Code 12 needs a two-element result with both fine and coarse access granted before
            // the location layer is turned on and the camera zooms to the user. Any other result
            // clears shouldAsk, which setMapOptions passes on.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                m_googleMap.setMyLocationEnabled(true);
                RegionalMap.zoomToMyLocation(m_googleMap, this);
            } else {
                shouldAsk = false;
            }
            // Reset on both outcomes of the code 12 request.
            CodeOneConstants.setAskingLocation(false);
        }
    }

    /**
     * Ignored while a load or draw is running, or before the map callback has arrived. Calls the
     * Aeris view's onPausePressed before starting a new load.
     */
    public void refresh()   {
        if (!requestInProgress.get() && m_googleMap != null) {
            m_aerisMapView.onPausePressed();
            initConnection(RegionalMap.getSubscribedWarnings(this));
        }
    }

    /**
     * Builds the cluster manager on the shared MarkerManager, so it must run after onMapReady
     * creates mMarkerManager. The renderer receives the marker list, and the map's info window
     * adapter is the marker manager, which hands the cluster manager's collection to
     * CustomMarkerItemAdapter.
     */
    private void setupClusterManager() {
        mClusterManager = new ClusterManager<WarningModel.Warning>(this, m_googleMap, mMarkerManager);
        mClusterManager.setRenderer(new WarningRenderer(m_googleMap, mClusterManager, RegionalMapActivityHoneycomb.this, warningMarkerOptionsArray));
        m_googleMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
        mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new CustomMarkerItemAdapter(this));


        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<WarningModel.Warning>() {
            @Override
            public boolean onClusterClick(Cluster<WarningModel.Warning> cluster) {
                // A cluster tap moves the camera to the cluster and opens a list of its warnings;
                // a tap on a row passes that row to selectClusterItem. Returning false keeps the
                // default marker handling.
                RegionalMap.focusOnCluster(cluster, m_googleMap);
                final ListView modeList = RegionalMap.createClusterDialog(cluster, RegionalMapActivityHoneycomb.this);
                modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        RegionalMap.selectClusterItem(modeList, position, mappedWarnings, RegionalMapActivityHoneycomb.this, false);
                    }
                });
                return false;
            }
        });

        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<WarningModel.Warning>() {
            @Override
            public boolean onClusterItemClick(WarningModel.Warning warning) {
                clickedClusterItem = warning;
                // At or below the polygon zoom, the tapped warning's outline is drawn here. Above
                // that zoom, onCameraChange draws outlines for every marker in view instead.
                if (m_googleMap.getCameraPosition().zoom <= RegionalMap.getShowPolygonZoom(warningMarkerOptionsArray, m_googleMap)) {
                    // The warning's own options object is restyled in place, so any later polygon
                    // built from it keeps these colours and the width of 3.
                    PolygonOptions polygonOptions = warning.polygonOptions;
                    polygonOptions.fillColor(ContextCompat.getColor(RegionalMapActivityHoneycomb.this, R.color.polygon_fill));
                    polygonOptions.strokeColor(ContextCompat.getColor(RegionalMapActivityHoneycomb.this, R.color.polygon_line));
                    polygonOptions.strokeWidth(3);
                    // Removes every drawn outline and clears every selection, then draws and
                    // selects only the entries equal to the tapped warning.
                    for (int i = 0; i < warningMarkerOptionsArray.size(); i++) {
                        warningMarkerOptionsArray.get(i).markerSelected = false;
                        if (warningMarkerOptionsArray.get(i).polygon != null) {
                            warningMarkerOptionsArray.get(i).polygon.remove();
                            warningMarkerOptionsArray.get(i).polygon = null;
                        }
                        if (warningMarkerOptionsArray.get(i).equals(warning)) {
                            warningMarkerOptionsArray.get(i).polygon = m_googleMap.addPolygon(polygonOptions);
                            warningMarkerOptionsArray.get(i).markerSelected = true;
                        }
                    }
                }
                // Returning false keeps the default marker behaviour, which includes opening the
                // info window.
                return false;
            }
        });
    }

    /**
     * The location layer is enabled only when checkLocationPermissions returns true. The built-in
     * location button is hidden because the layout has its own zoom-to-location button. The top
     * padding of 250 pixels shifts the map's centre and controls down from the top edge.
     */
    private void setMapOptions() {
        if (RegionalMap.checkLocationPermissions(this, shouldAsk))
            m_googleMap.setMyLocationEnabled(true);

        // Hide the built-in map controls
        m_googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        m_googleMap.getUiSettings().setZoomControlsEnabled(false);
        m_googleMap.getUiSettings().setMapToolbarEnabled(false);
        m_googleMap.getUiSettings().setTiltGesturesEnabled(false);
        m_googleMap.getUiSettings().setZoomGesturesEnabled(true);
        m_googleMap.setPadding(0, 250, 0 ,0);
    }

    /**
     * Runs once both the map and the Aeris layers are ready. The marker manager must exist before
     * setupClusterManager, and the cluster manager must exist before it becomes the marker click
     * listener; getContent comes last so drawing finds all of them in place.
     */
    public void onMapReady() {
        m_googleMap.setOnMapLoadedCallback(this);
        setMapOptions();
        mMarkerManager = new MarkerManager(m_googleMap);
        setupClusterManager();
        m_googleMap.setOnCameraChangeListener(this);
        m_googleMap.setOnMarkerClickListener(mClusterManager);
        m_googleMap.setOnMapClickListener(this);
        m_googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Opens the warning stored by the last cluster item tap.
                RegionalMap.showSelectedWarning(mappedWarnings, clickedClusterItem, requestInProgress, RegionalMapActivityHoneycomb.this, false);
            }
        });
        getContent();
    }

    /**
     * The Aeris view is made visible only once the map has finished rendering, right after zooming
     * to the user.
     */
    @Override
    public void onMapLoaded() {
        RegionalMap.zoomToMyLocation(m_googleMap, this);
        m_aerisMapView.setVisibility(View.VISIBLE);

    }

    /**
     * Cancels any in-flight request. Its onFailure then sees isCanceled and sets loadCancelled, so
     * onResume starts the load again.
     */
    @Override
    public void onStop(){
        super.onStop();
        if (getAlertAmazonCall != null)
            getAlertAmazonCall.cancel();

        if (getAlertAPICall != null)
            getAlertAPICall.cancel();

        if (reloginCall != null)
            reloginCall.cancel();
    }

    /**
     * Get Alerts based on saved subscription
     */
    private void getAlerts(final String subscribedWarnings) {
        // Single entry point for loading; retry_count carries over between the recursive calls it
        // starts.
        callMobileService(subscribedWarnings);
    }

    /**
     * Sends one alert request and handles its outcome. Retries call this method again, which
     * replaces getAlertAPICall, so onStop and onDestroy always cancel the newest request.
     */
    private void callMobileService(final String subscribedWarnings) {

        // Compares by reference, not with equals; the condition holds only when both sides are the
        // same String instance. When it holds, the state URI and getStateAPIAlerts are used.
        if (CodeOneConstants.APPLICATION_LA_COUNTY == "crma") {
            getAlertAPICall = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI_STATE).getStateAPIAlerts(CodeOneConstants.getTimestamp(), CodeOneConstants.APPLICATION, subscribedWarnings);
        } else {
            getAlertAPICall = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI).getAPIAlerts(CodeOneConstants.getTimestamp(), CodeOneConstants.APPLICATION, subscribedWarnings);
        }
        getAlertAPICall.enqueue(new Callback<WarningModel>() {
            @Override
            public void onResponse(Call<WarningModel> call, Response<WarningModel> response) {
                // Success needs a body whose code equals SUCCESS. An HTTP 200 carrying another
                // code falls to the else branch with code 200, and that counts as a generic retry.
                if (response != null && response.body() != null && response.body().code == CodeOneConstants.SUCCESS) {
                    WarningModel warningModel = response.body();
                    Date now = Calendar.getInstance().getTime();
                    // Removes expired warnings through the iterator so the list can change during
                    // the loop. A warning whose ends time is an hour past is dropped, while one
                    // ending tomorrow stays and gets its title converted.
                    Iterator<WarningModel.Warning> it = warningModel.data.warnings.iterator();
                    while (it.hasNext()) {
                        WarningModel.Warning warning = it.next();
                        Date ends_date = Util.getDateFromString(warning.ends);
                        if (ends_date.getTime() < now.getTime()) {
                            it.remove();
                        } else {
                            CodeOneConstants.convertPhenomenaTitleString(warning, RegionalMapActivityHoneycomb.this);
                        }
                    }
                    // Resetting retry_count lets the next load retry from scratch.
                    // requestInProgress stays set until addMapOverlays finishes drawing.
                    mappedWarnings = warningModel;
                    retry_count = 0;
                    addMapOverlays();
                } else {
                    if (DEVELOPER_MODE)
                        Log.d("Loading alerts", "(on Failure)Failed to load alerts");
                    // Stays 0 when there is no response at all, which also falls into the generic
                    // retry branch.
                    int code = 0;
                    if (response != null)
                        code = response.code();
                    // For 403, the request is resent up to MAX_RETRY times while the user is
                    // signed in. After that, the login screen opens if this activity is hosted in
                    // MainActivity; otherwise an error is shown and the flag is cleared.
                    if (code == 403) {
                        if (DEVELOPER_MODE)
                            Log.d("Loading alerts", "(403)Failed to load alerts");
                        if (AccountManager.isSignedIn(RegionalMapActivityHoneycomb.this) && retry_count < MAX_RETRY) {
                            retry_count++;
                            callMobileService(subscribedWarnings);
                        } else {
                            retry_count = 0;
                            if (getParent() != null && getParent() instanceof MainActivity) {
                                if (DEVELOPER_MODE)
                                    Log.d("Login In ", "Parent is MainActivity");
                                RegionalMap.gotoLoginFragment(true, RegionalMapActivityHoneycomb.this);
                            } else {
                                ErrorManager.showCustomMessageError(RegionalMapActivityHoneycomb.this, getString(R.string.error_general_title), getString(R.string.error_retrieving_warnings), null);
                                statusRelativeLayout.showErrorInfo();
                                requestInProgress.set(false);
                            }
                        }
                    } else if (code == 401) {
                        // For 401, one relogin is tried unless the user skipped login. Credentials
                        // that are missing or fail to decrypt come back null and go straight to
                        // the login screen. After a successful relogin retryLogin is 1, so another
                        // 401 shows an error and resets it.
                        if (retryLogin == 0 && !(prefs.getBoolean(CodeOneConstants.SP_KEY_HAS_SKIPPED_LOGIN, false))) {
                            String userName = getUsername();
                            String password = getPassword();
                            if (userName != null && password != null) {
                                relogin(userName, password);
                            } else {
                                RegionalMap.gotoLoginFragment(true, RegionalMapActivityHoneycomb.this);
                            }
                        } else {
                            ErrorManager.showCustomMessageError(RegionalMapActivityHoneycomb.this, getString(R.string.error_general_title), getString(R.string.error_loading_warnings_return), null);
                            statusRelativeLayout.showErrorInfo();
                            requestInProgress.set(false);
                            retryLogin = 0;
                        }
                    } else {

                        // Any other status, including no response, is resent while retry_count is
                        // below MAX_RETRY. After that the error is reported and both counters are
                        // reset.
                        if (retry_count < MAX_RETRY) {
                            retry_count++;
                            callMobileService(subscribedWarnings);
                        } else {
                            // The error dialog and status are skipped while the activity is
                            // finishing, but the flag and counters are still cleared.
                            if (!isFinishing()) {
                                ErrorManager.showCustomMessageError(RegionalMapActivityHoneycomb.this, getString(R.string.error_general_title), getString(R.string.error_retrieving_warnings), null);
                                statusRelativeLayout.showErrorInfo();
                            }
                            requestInProgress.set(false);
                            retry_count = 0;
                            retryLogin = 0;
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<WarningModel> call, Throwable t) {
                // A call that onStop cancelled is neither resent nor followed by a relogin;
                // onResume loads again.
                if (call.isCanceled()) {
                    loadCancelled = true;
                    requestInProgress.set(false);
                    return;
                }
                // On the first network failure, a relogin is tried when credentials are stored and
                // login was not skipped. A successful relogin calls getContent, which finds
                // mappedWarnings null and loads again. Later failures resend directly until
                // MAX_RETRY is reached.
                if (retry_count < MAX_RETRY) {
                    if (retry_count == 0 && !(prefs.getBoolean(CodeOneConstants.SP_KEY_HAS_SKIPPED_LOGIN, false))) {
                        String userName = getUsername();
                        String password = getPassword();
                        if (userName != null && password != null) {
                            relogin(userName, password);
                            retry_count++;
                        } else {
                            RegionalMap.gotoLoginFragment(true, RegionalMapActivityHoneycomb.this);
                            return;
                        }
                    } else {
                        retry_count++;
                        callMobileService(subscribedWarnings);
                        retryLogin = 0;
                    }
                } else {
                    if (!isFinishing()) {
                        ErrorManager.showCustomMessageError(RegionalMapActivityHoneycomb.this, getString(R.string.error_general_title), getString(R.string.error_retrieving_warnings), null);
                        statusRelativeLayout.showErrorInfo();
                    }
                    retry_count = 0;
                    retryLogin = 0;
                }

                requestInProgress.set(false);
            }
        });
    }

    /**
     * Reads the stored user name from the named preference file and decrypts it. It returns null
     * when nothing is stored or decryption throws, and callers then send the user to the login
     * screen.
     */
    private String getUsername() {
        SharedPreferences sharedPref = getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        try {
            String savedUsernameString = sharedPref.getString(CodeOneConstants.PREFS_USERNAME, null);
            if (savedUsernameString != null) {
                return Crypto.decrypt("YOUR_CREDENTIALS_KEY", savedUsernameString);
            } else {
                return null;
            }

        } catch (Exception e) {
            if (CodeOneConstants.DEVELOPER_MODE) e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as getUsername, but for the stored password; a null result likewise leads callers to
     * the login screen.
     */
    private String getPassword() {
        SharedPreferences sharedPref = getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        try {
            String savedPasswordString = sharedPref.getString(CodeOneConstants.PREFS_PASSWORD, null);

            if (savedPasswordString != null) {
                return Crypto.decrypt("YOUR_CREDENTIALS_KEY", savedPasswordString);
            } else {
                return null;
            }

        } catch (Exception e) {
            if (CodeOneConstants.DEVELOPER_MODE) e.printStackTrace();
        }
        return null;
    }

    /**
     * Logs in again with the given credentials against the base URI. The shared CodeRED client is
     * cleared first and set to RetrofitAdapter's client only when the login succeeds.
     */
    protected void relogin(String userName, String password) {
        final CodeRED codeRED = CodeRED.getInstance();
        codeRED.setOkClient(null);
        reloginCall = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI).login(CodeOneConstants.getTimestamp(), CodeOneConstants.APPLICATION, userName, password);
        reloginCall.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response != null && response.body() != null && response.body().code == CodeOneConstants.SUCCESS) {
                    // On success it records an active login with a synchronous commit, reloads
                    // through getContent, and increments retryLogin so that a following 401 is not
                    // answered with another relogin.
                    codeRED.setOkClient(RetrofitAdapter.getOkClient());
                    // Recreates the preferences and the editor if either is missing before writing
                    // to them.
                    if (prefsEditor == null) {
                        if (prefs == null)
                            prefs = getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
                        prefsEditor = prefs.edit();
                    }
                    prefsEditor.putBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, true);
                    prefsEditor.commit();
                    getContent();
                    retryLogin++;
                } else {
                    // A login with no body or a non-success code opens the login screen.
                    RegionalMap.gotoLoginFragment(false, RegionalMapActivityHoneycomb.this);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Cancellation from onStop or onDestroy also ends up here, so it must not open the
                // login screen; onResume loads again.
                if (!call.isCanceled())
                    RegionalMap.gotoLoginFragment(false, RegionalMapActivityHoneycomb.this);
                else
                    loadCancelled = true;
            }
        });
    }

    /**
     * Redraws every warning in mappedWarnings. It clears clusters, map shapes, the marker list and
     * every active Aeris layer, parses the areas in an AsyncTask, and adds the results in
     * onPostExecute. It sets requestInProgress itself because getContent can call it without going
     * through initConnection.
     */
    private void addMapOverlays() {
        requestInProgress.set(true);
        try {
            mClusterManager.clearItems();
            m_googleMap.clear();
            warningMarkerOptionsArray.clear();
            AerisAmp aerisAMP = m_mapOptions.getAerisAMP();
            // Active layers are removed so that addMapLayer starts from an empty AerisAmp and adds
            // only the layer chosen in preferences.
            for (AerisAmpLayer layer : aerisAMP.getActiveMapLayers()) {
                aerisAMP.removeLayer(layer.getLayerId());
            }
            String splashTitle = getString(R.string.results_received);
            String splashInfo = getString(R.string.drawing_on_map);
            showStatusView(splashTitle, splashInfo);
            statusRelativeLayout.showProgressBar(true);

            if (mappedWarnings != null && mappedWarnings.data != null && mappedWarnings.data.warnings != null) {
                final ArrayList<WarningModel.Warning> warningList = mappedWarnings.data.warnings;
                // Only the parsing runs in the background; the parsed warnings join the marker
                // list and the cluster manager on the UI thread in onPostExecute.
                final ArrayList<WarningModel.Warning> parsed = new ArrayList<>();
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        for (int i = 0; i < warningList.size(); i++) {
                            WarningModel.Warning warningModel = warningList.get(i);
                            ArrayList<ArrayList<LatLng>> shapes = null;
                            try {
                                // Each area is Base64-encoded well-known binary. JTS reads it into
                                // a Geometry, which is turned into WKT text and then into a list
                                // of point lists.
                                byte[] wkb = Base64.decode(warningModel.area, Base64.DEFAULT);
                                WKBReader wkbReader = new WKBReader();
                                Geometry geometry = wkbReader.read(wkb);
                                String wkt = "";
                                if (geometry != null) {
                                    try {
                                        wkt = geometry.toText();
                                        shapes = Util.wktToGeopoints(wkt);
                                    } catch (Exception ex) {
                                        ErrorManager.showCustomMessageError(RegionalMapActivityHoneycomb.this, getString(R.string.error_general_title), getString(R.string.error_out_of_memory), null);
                                        RegionalMapActivityHoneycomb.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                statusRelativeLayout.showErrorInfo();
                                            }
                                        });
                                        requestInProgress.set(false);
                                    }
                                }

                                // When no shape was parsed, the warning is still clustered as a
                                // marker, just without polygon options.
                                // Every part of a multi-part area goes into the one outline, in
                                // turn, so no part is lost.
                                if (shapes != null) {
                                    PolygonOptions polygonOptions = new PolygonOptions();
                                    for (ArrayList<LatLng> shape : shapes) {
                                        // Each part is copied into an array because
                                        // PolygonOptions.add takes varargs.
                                        LatLng latLngArray[] = new LatLng[shape.size()];
                                        for (int j = 0; j < latLngArray.length; j++) {
                                            latLngArray[j] = shape.get(j);
                                        }
                                        polygonOptions.add(latLngArray);
                                    }
                                    warningModel.polygonOptions = polygonOptions;
                                }
                                CodeOneConstants.convertPhenomenaTitleString(warningModel, RegionalMapActivityHoneycomb.this);
                                parsed.add(warningModel);
                            } catch (Exception e) {
                                if (DEVELOPER_MODE)
                                    e.printStackTrace();
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        try {
                            // Runs on the UI thread. Marker ids follow insertion order into the
                            // freshly cleared list: three parsed warnings get ids 0, 1 and 2,
                            // matching their indexes.
                            for (WarningModel.Warning warningModel : parsed) {
                                warningMarkerOptionsArray.add(warningModel);
                                warningModel.setMarkerId(warningMarkerOptionsArray.size() - 1);
                                mClusterManager.addItem(warningModel);
                            }
                            statusRelativeLayout.showProgressBar(false);
                            statusRelativeLayout.showRefreshButton(true);
                            // The count shown comes from mappedWarnings, not from the markers
                            // drawn. With 5 warnings and one unreadable area, the title shows 5
                            // while 4 markers appear.
                            int alertSize = mappedWarnings.data.warnings != null ? mappedWarnings.data.warnings.size() : 0;
                            addMapLayer();
                            String title = getString(R.string.main_title_regional_map) + " " + alertSize;
                            String info = getString(R.string.last_updated) + " " + Util.getFormattedDateString(Calendar.getInstance().getTimeInMillis());
                            showStatusView(title, info);
                            requestInProgress.set(false);
                            // After 500 ms, onCameraChange runs again so the new items are
                            // clustered and outlines match the current view and zoom.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onCameraChange(m_googleMap.getCameraPosition());
                                }
                            }, 500);
                        } catch (NullPointerException nullPointerException) {
                            ErrorManager.showCustomMessageError(RegionalMapActivityHoneycomb.this, getString(R.string.error_general_title), getString(R.string.error_displaying_warnings_8), null);
                            statusRelativeLayout.showErrorInfo();
                            requestInProgress.set(false);
                        } catch (Exception e) {
                            ErrorManager.showCustomMessageError(RegionalMapActivityHoneycomb.this, getString(R.string.error_general_title), getString(R.string.error_displaying_warnings_9), null);
                            statusRelativeLayout.showErrorInfo();
                            requestInProgress.set(false);
                        }
                    }
                };
                task.execute();
            }
        } catch (Exception ex) {
            ErrorManager.showCustomMessageError(this, getString(R.string.error_general_title), getString(R.string.error_displaying_warnings), null);
            statusRelativeLayout.showErrorInfo();
            requestInProgress.set(false);
        } catch (OutOfMemoryError e) {
            ErrorManager.showCustomMessageError(this, getString(R.string.error_general_title), getString(R.string.error_displaying_all_warnings), null);
            statusRelativeLayout.showErrorInfo();
            requestInProgress.set(false);
        }
    }

    /**
     * Add the weather layer selected in the preferences
     */
    private void addMapLayer() {
        // Reads the default preference file, not the named file used elsewhere. A missing mapLayer
        // key gives None, which takes the default branch and hides the animation button.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String currentLayer = prefs.getString("mapLayer", "None");

        AerisAmp aerisAMP = m_mapOptions.getAerisAMP();
        switch (currentLayer) {
            case "Radar":
                AerisAmpLayer radarLayer = new AerisAmpLayer(AerisTile.RADAR.getCode(), AerisTile.RADAR.getName(), 200);

                // add the AerisAmpLayer object to the AerisAMP object using the setLayer() method.
                aerisAMP.setLayer(radarLayer);

                // add the AerisAMP object to the map view.
                m_aerisMapView.addLayer(aerisAMP);

                CodeRED.sendEvent(this, "Aeris", "Radar Layer", "Add Layer", 1, "RegionalMapActivityHoneycomb");
                break;
            case "Satellite":
                AerisAmpLayer satelliteLayer = new AerisAmpLayer(AerisTile.SAT_GLOBAL_INFRARED.getCode(), AerisTile.SAT_GLOBAL_INFRARED.getName(), 200);

                // add the AerisAmpLayer object to the AerisAMP object using the setLayer() method.
                aerisAMP.setLayer(satelliteLayer);

                // add the AerisAMP object to the map view.
                m_aerisMapView.addLayer(aerisAMP);

                CodeRED.sendEvent(this, "Aeris", "Satellite Layer", "Add Layer", 1, "RegionalMapActivityHoneycomb");
                break;
            default:
                // Hide animation button if no layers were added.
                m_aerisMapView.hideAnimationButton();
                CodeRED.sendEvent(this, "Aeris", "None", "Add Layer", 1, "RegionalMapActivityHoneycomb");
                break;
        }
    }

    /**
     * A tap on empty map clears the selection of the last tapped warning. Its outline is removed
     * only at or below the polygon zoom, because above it onCameraChange manages outlines.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (clickedClusterItem!= null && clickedClusterItem.polygon != null) {
            clickedClusterItem.markerSelected = false;
            if (m_googleMap.getCameraPosition().zoom <= RegionalMap.getShowPolygonZoom(warningMarkerOptionsArray, m_googleMap)) {
                clickedClusterItem.polygon.remove();
                clickedClusterItem.polygon = null;
            }
        }
    }

    /**
     *  Check if existing content should be refreshed.
     *  Reuses the loaded warnings unless alerts are due for recycling, the subscription count changed or an update is forced.
     */
    public void getContent() {

        int lastSubscriptionCount = prefs.getInt(CodeOneConstants.SP_KEY_LAST_ALERT_SUBSCRIPTION_COUNT, 0);
        String subscribedWarnings = RegionalMap.getSubscribedWarnings(this);

        if (mappedWarnings == null || mappedWarnings.data == null || mappedWarnings.data.warnings == null) {
            // we have no info, refresh
            initConnection(subscribedWarnings);
        }
        else {
            // Counts the subscribed types by splitting on commas, so A,B,C gives 3. The server is
            // asked again when that count differs from the stored one, when recycleAlerts returns
            // true, or when forceUpdate is set; in that case the new count is stored first.
            String[] subscribedLabels = TextUtils.split(subscribedWarnings, ",");

            if (RegionalMap.recycleAlerts() || lastSubscriptionCount != subscribedLabels.length || forceUpdate) {
                prefsEditor.putInt(CodeOneConstants.SP_KEY_LAST_ALERT_SUBSCRIPTION_COUNT, subscribedLabels.length);
                sharedPreferenceSaver.savePreferences(prefsEditor, false);

                // refresh
                initConnection(subscribedWarnings);
            } else
                addMapOverlays();
        }

    }

    /**
     * Map half of the two-step startup. It stores the map, hands it to the Aeris view and
     * registers the camera listeners, then continues only if the Aeris layers are already loaded;
     * otherwise GetLayersTaskCallback continues later.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        m_isMapReady = true;
        //onCreate will be called before onMapReady, so our m_aerisMapView is setup before we call init
        m_googleMap = googleMap;
        m_aerisMapView.init(m_googleMap);

        //Attach the camera listeners to the GoogleMap.
        m_googleMap.setOnCameraIdleListener(this);
        m_googleMap.setOnCameraMoveStartedListener(this);
        m_googleMap.setOnCameraMoveListener(this);
        m_googleMap.setOnCameraMoveCanceledListener(this);

        //wait until AerisAmp layers are loaded before calling onMapReady()
        if (m_isAmpReady) {
            onMapReady();
        }
    }

    //listener for AerisAMP layers' initial load - required for onMapReady() call:
    public class GetLayersTaskCallback implements AerisAmpOnGetLayersTaskCompleted {
        @Override
        public void onAerisAmpGetLayersTaskCompleted(
                ArrayList<AerisAmpLayer> aerisAmpLayers,
                AerisPermissions aerisPermissions) {
            // Layer half of the startup. The layer list and permissions it receives are not used
            // here; only the fact that loading ended matters.
            m_isAmpReady = true;
            if (m_isMapReady) {
                onMapReady();
            }
        }
    }

    /**
     * Above the polygon zoom, outlines are drawn for the markers inside the visible bounds; at or
     * below it, drawn outlines are removed. Both helpers return the list that replaces
     * warningMarkerOptionsArray. The method then reclusters, which is skipped before
     * setupClusterManager has run, and tells the Aeris view the camera moved.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (cameraPosition.zoom > RegionalMap.getShowPolygonZoom(warningMarkerOptionsArray, m_googleMap)) {
            LatLngBounds bounds = m_googleMap.getProjection().getVisibleRegion().latLngBounds;
            warningMarkerOptionsArray = RegionalMap.showPolygonsInView(RegionalMap.getShownMarkers(bounds), warningMarkerOptionsArray, m_googleMap, this);
        } else
            warningMarkerOptionsArray = RegionalMap.removeShownPolygons(warningMarkerOptionsArray);

        if (mClusterManager != null)
            mClusterManager.cluster();

        m_aerisMapView.onCameraMove();
    }

    /**
     * The camera move listeners are registered on the map in onMapReady(GoogleMap), but these
     * bodies are empty; all camera handling happens in onCameraChange.
     */
    @Override
    public void onCameraIdle() {
    }

    @Override
    public void onCameraMove() {}

    @Override
    public void onCameraMoveCanceled() {}

    @Override
    public void onCameraMoveStarted(int i) {}

}
