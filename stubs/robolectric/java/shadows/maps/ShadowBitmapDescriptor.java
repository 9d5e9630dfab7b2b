// Stand-in for Google's map renderer behind BitmapDescriptor (Play services supplies it at run time; it can't run here)
package shadows.maps;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A marker image as what it was made from: a resource id (Integer) or a Bitmap.
 */
@Implements(value = BitmapDescriptor.class, isInAndroidSdk = false)
public class ShadowBitmapDescriptor {

    private Object source;

    @Implementation
    protected void __constructor__(IObjectWrapper wrapper) {
        source = ObjectWrapper.unwrap(wrapper);
    }

    public Object getSource() {
        return source;
    }
}
