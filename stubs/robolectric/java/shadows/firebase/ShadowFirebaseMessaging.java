// Stand-in for Firebase's push token service (it needs Play services and Google's servers, which can't be had here)
package shadows.firebase;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.util.UUID;

/**
 * FirebaseMessaging without a FirebaseApp: getToken() completes with a token made once per
 * install (per test, as Robolectric installs the app afresh for each).
 */
@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class ShadowFirebaseMessaging {

    private static FirebaseMessaging instance;
    private static String token;

    @Implementation
    protected static FirebaseMessaging getInstance() {
        if (instance == null)
            instance = Shadow.newInstanceOf(FirebaseMessaging.class);
        return instance;
    }

    @Implementation
    protected Task<String> getToken() {
        if (token == null)
            token = UUID.randomUUID().toString();
        return Tasks.forResult(token);
    }

    @Resetter
    public static void reset() {
        instance = null;
        token = null;
    }
}
