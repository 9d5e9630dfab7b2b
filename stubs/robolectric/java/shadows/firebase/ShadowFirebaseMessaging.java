// Stand-in for Firebase's push token service (it needs Play services and Google's servers, which can't be had here)
package shadows.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.UUID;

/**
 * FirebaseMessaging without a FirebaseApp: getToken() completes with a token made once per
 * install and kept in the app's storage.
 */
@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class ShadowFirebaseMessaging {

    private static FirebaseMessaging instance;

    @Implementation
    protected static FirebaseMessaging getInstance() {
        if (instance == null)
            instance = Shadow.newInstanceOf(FirebaseMessaging.class);
        return instance;
    }

    @Implementation
    protected Task<String> getToken() {
        SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("FirebaseMessagingStandIn", Context.MODE_PRIVATE);
        if (!store.contains("token"))
            store.edit().putString("token", UUID.randomUUID().toString()).commit();
        // Completes at once with a local UUID; Firebase fetches the token from its servers.
        return Tasks.forResult(store.getString("token", null));
    }
}
