// Stand-in for Google's map renderer behind Polygon (Play services supplies it at run time; it can't run here)
package shadows.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon's state, kept here; polygons are equal only to themselves.
 */
@Implements(value = Polygon.class, isInAndroidSdk = false)
public class ShadowPolygon {

    @RealObject
    private Polygon realPolygon;
    private ShadowGoogleMap map;
    private List<LatLng> points;
    private int fillColor;
    private int strokeColor;
    private float strokeWidth;
    private float zIndex;
    private boolean visible;

    /**
     * Copies only points, fill and stroke colour, stroke width, z-index and visibility from the
     * options; holes, geodesic and clickable settings are not kept here, unlike a real map
     * polygon, which keeps them.
     */
    void init(ShadowGoogleMap map, PolygonOptions options) {
        this.map = map;
        points = new ArrayList<>(options.getPoints());
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
        strokeWidth = options.getStrokeWidth();
        zIndex = options.getZIndex();
        visible = options.isVisible();
    }

    @Implementation
    protected List<LatLng> getPoints() {
        return points;
    }

    @Implementation
    protected void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    @Implementation
    protected int getFillColor() {
        return fillColor;
    }

    @Implementation
    protected void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    @Implementation
    protected int getStrokeColor() {
        return strokeColor;
    }

    @Implementation
    protected void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    @Implementation
    protected float getStrokeWidth() {
        return strokeWidth;
    }

    @Implementation
    protected void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Implementation
    protected float getZIndex() {
        return zIndex;
    }

    @Implementation
    protected void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    @Implementation
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Implementation
    protected void remove() {
        map.remove(realPolygon);
    }

    @Implementation
    public boolean equals(Object other) {
        return other == realPolygon;
    }

    @Implementation
    public int hashCode() {
        return System.identityHashCode(realPolygon);
    }
}
