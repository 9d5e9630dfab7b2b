// Stand-in for Google's map renderer behind GoogleMap (Play services supplies it at run time; it can't run here)
package shadows.maps;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * A GoogleMap that draws nothing but records markers, polygons, camera and listeners. The camera
 * shows a WIDTH x HEIGHT viewport in Web Mercator; a move is followed, on the main looper, by the
 * camera listeners. Tests reach the newest map with last() and act as the user with clickMarker,
 * clickInfoWindow and clickMap.
 */
@Implements(value = GoogleMap.class, isInAndroidSdk = false)
public class ShadowGoogleMap {

    static final int WIDTH = 400;
    static final int HEIGHT = 700;
    /**
     * Maximum zoom is fixed at 21 here, and getMaxZoomLevel returns it for any camera, whereas the
     * real GoogleMap's maximum zoom depends on the map type and on the place being viewed.
     */
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private static ShadowGoogleMap last;
    private static Application lastApplication;

    @RealObject
    private GoogleMap realMap;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final Map<String, Object> uiState = new HashMap<>();
    private UiSettings uiSettings;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private GoogleMap.InfoWindowAdapter infoWindowAdapter;
    private GoogleMap.OnMarkerClickListener markerClickListener;
    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener;
    private GoogleMap.OnMapClickListener mapClickListener;
    private GoogleMap.OnCameraChangeListener cameraChangeListener;
    private GoogleMap.OnCameraIdleListener cameraIdleListener;
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener;
    private GoogleMap.OnCameraMoveListener cameraMoveListener;

    /** A new map around a delegate that does nothing (this shadow keeps the state). */
    static GoogleMap newMap() {
        GoogleMap map = new GoogleMap(delegate(IGoogleMapDelegate.class, (name, args) -> null));
        last = Shadow.extract(map);
        lastApplication = RuntimeEnvironment.getApplication();
        return map;
    }

    /** Hands the callback the map on the main looper, as the renderer does once the map is ready. */
    static void handOver(GoogleMap map, OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** The map made last in this test (Robolectric runs no resetters of shadows added in the config), or null. */
    public static ShadowGoogleMap last() {
        return lastApplication == RuntimeEnvironment.getApplication() ? last : null;
    }

    /** An implementation of a delegate interface answering with answer(method name, args), else zero/null. */
    static <T> T delegate(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object result = answer.apply(method.getName(), args);
            Class<?> returns = method.getReturnType();
            return result != null || !returns.isPrimitive() || returns == void.class ? result : Array.get(Array.newInstance(returns, 1), 0);
        }));
    }

    /** A Marker or Polygon around a delegate that does nothing (its shadow keeps the state); Robolectric adds a no-arg constructor. */
    static <T> T newModel(Class<T> type) {
        Class<?> delegateType = Arrays.stream(type.getConstructors()).filter(constructor -> constructor.getParameterCount() == 1)
                .findFirst().get().getParameterTypes()[0];
        return Shadow.newInstance(type, new Class<?>[] {delegateType}, new Object[] {delegate(delegateType, (name, args) -> null)});
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    static float clampZoom(double zoom) {
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public GoogleMap getMap() {
        return realMap;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The view the info window adapter gave for the shown info window; null for the default window. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    /** A tap on the marker: its listener, else the default (camera to the marker, info window). */
    public void clickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    public void clickInfoWindow() {
        if (infoWindowClickListener != null)
            infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
    }

    /** A tap on the map outside markers: closes the info window, then the listener. */
    public void clickMap(LatLng point) {
        infoWindowMarker = null;
        infoWindowView = null;
        if (mapClickListener != null)
            mapClickListener.onMapClick(point);
    }

    void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        infoWindowView = null;
        if (infoWindowAdapter != null) {
            infoWindowView = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindowView == null)
                infoWindowView = infoWindowAdapter.getInfoContents(marker);
        }
    }

    void remove(Marker marker) {
        markers.remove(marker);
        if (marker.equals(infoWindowMarker)) {
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    void remove(Polygon polygon) {
        polygons.remove(polygon);
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = newModel(Marker.class);
        ((ShadowMarker) Shadow.extract(marker)).init(this, options);
        markers.add(marker);
        return marker;
    }

    @Implementation
    protected Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = newModel(Polygon.class);
        ((ShadowPolygon) Shadow.extract(polygon)).init(this, options);
        polygons.add(polygon);
        return polygon;
    }

    @Implementation
    protected void clear() {
        markers.clear();
        polygons.clear();
        infoWindowMarker = null;
        infoWindowView = null;
    }

    @Implementation
    protected CameraPosition getCameraPosition() {
        return camera;
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        camera = ShadowCameraUpdate.apply(update, camera);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraMoveStartedListener != null)
                cameraMoveStartedListener.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            if (cameraMoveListener != null)
                cameraMoveListener.onCameraMove();
            if (cameraChangeListener != null)
                cameraChangeListener.onCameraChange(camera);
            if (cameraIdleListener != null)
                cameraIdleListener.onCameraIdle();
        });
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    @Implementation
    protected void animateCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /**
     * durationMs is ignored: the camera jumps at once and onFinish is always posted, never
     * onCancel, whereas the real map animates over the duration and calls onCancel when another
     * camera move or a gesture interrupts the animation.
     */
    @Implementation
    protected void animateCamera(CameraUpdate update, int durationMs, GoogleMap.CancelableCallback callback) {
        moveCamera(update);
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(callback::onFinish);
    }

    /**
     * Unlike the real Projection, this one ignores tilt and bearing and uses the fixed WIDTH x
     * HEIGHT viewport rather than the view's measured size. Its delegate answers only
     * getVisibleRegion, so toScreenLocation and fromScreenLocation give null instead of computed
     * points.
     */
    @Implementation
    protected Projection getProjection() {
        double scale = 256 * Math.pow(2, camera.zoom);
        double x = worldX(camera.target.longitude);
        double y = worldY(camera.target.latitude);
        double dx = WIDTH / 2.0 / scale;
        double dy = HEIGHT / 2.0 / scale;
        LatLng nearLeft = fromWorld(x - dx, y + dy);
        LatLng farRight = fromWorld(x + dx, y - dy);
        VisibleRegion region = new VisibleRegion(nearLeft, fromWorld(x + dx, y + dy), fromWorld(x - dx, y - dy), farRight,
                new LatLngBounds(nearLeft, farRight));
        return Shadow.newInstance(Projection.class, new Class<?>[] {IProjectionDelegate.class},
                new Object[] {delegate(IProjectionDelegate.class, (name, args) -> name.equals("getVisibleRegion") ? region : null)});
    }

    /** Settings that read back what was set; all start enabled. */
    @Implementation
    protected UiSettings getUiSettings() {
        if (uiSettings == null) {
            uiSettings = Shadow.newInstance(UiSettings.class, new Class<?>[] {IUiSettingsDelegate.class},
                    new Object[] {delegate(IUiSettingsDelegate.class, (name, args) -> {
                        if (name.startsWith("set"))
                            uiState.put(name.substring(3), args[0]);
                        return name.startsWith("is") ? uiState.getOrDefault(name.substring(2), true) : null;
                    })});
        }
        return uiSettings;
    }

    @Implementation
    protected float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    @Implementation
    protected float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    @Implementation
    protected int getMapType() {
        return mapType;
    }

    @Implementation
    protected void setMapType(int type) {
        mapType = type;
    }

    @Implementation
    protected boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** With the my-location layer on: the newest last known location of any provider. */
    @Implementation
    protected Location getMyLocation() {
        // The real map takes this location from its own location source. Here it is the newest
        // getLastKnownLocation among LocationManager's providers, so a test sets it through a test
        // provider.
        if (!myLocationEnabled)
            return null;
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
                newest = location;
        }
        return newest;
    }

    @Implementation
    protected void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    @Implementation
    protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    @Implementation
    protected void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    @Implementation
    protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mapClickListener = listener;
    }

    @Implementation
    protected void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    @Implementation
    protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    @Implementation
    protected void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    @Implementation
    protected void setOnCameraMoveListener(GoogleMap.OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    /** The map has nothing to load: the callback runs on the main looper. */
    @Implementation
    protected void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback callback) {
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }
}
