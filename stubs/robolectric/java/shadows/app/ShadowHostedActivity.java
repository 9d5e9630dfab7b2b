// Stand-in for Robolectric's Activity.getParent(), which ignores the parent LocalActivityManager gives an embedded activity
package shadows.app;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * getParent(): the parent a test set, else the real one (mParent).
 */
@Implements(Activity.class)
public class ShadowHostedActivity extends ShadowActivity {

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
    }
}
