// Stand-in for Google's map renderer behind CameraUpdate (Play services supplies it at run time; it can't run here)
package shadows.maps;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.CameraPosition;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.function.UnaryOperator;

/**
 * A camera update as the move it makes from the current camera position.
 */
@Implements(value = CameraUpdate.class, isInAndroidSdk = false)
public class ShadowCameraUpdate {

    private UnaryOperator<CameraPosition> move;

    @Implementation
    protected void __constructor__(IObjectWrapper wrapper) {
    }

    static CameraUpdate of(UnaryOperator<CameraPosition> move) {
        CameraUpdate update = Shadow.newInstance(CameraUpdate.class, new Class<?>[] {IObjectWrapper.class}, new Object[] {null});
        ((ShadowCameraUpdate) Shadow.extract(update)).move = move;
        return update;
    }

    static CameraPosition apply(CameraUpdate update, CameraPosition from) {
        return ((ShadowCameraUpdate) Shadow.extract(update)).move.apply(from);
    }
}
