/*
 * Holds one cached AuthState per manager and mirrors every replacement into the private
 * "AuthState" SharedPreferences file, under the key "state", as AppAuth's JSON. getInstance shares
 * a manager that is held only weakly, so a new one is built once the old one has been collected.
 * The new manager reads the stored state back lazily in getCurrent. replace writes to the
 * preferences before updating the cache, and updateAfterAuthorization applies an authorization
 * result to the current state and saves it through replace.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;

import org.json.JSONException;

/**
 * Keeps the current AuthState in SharedPreferences as AppAuth's JSON, so that the tokens and the
 * service configuration outlive the process.
 */
public class AuthStateManager {
    private static final String TAG = "AuthStateManager";
    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";

    /**
     * Weak, so the shared manager can be collected when nothing else holds it; getInstance then
     * replaces it.
     */
    public static WeakReference<AuthStateManager> instance = new WeakReference<>(null);

    public final SharedPreferences prefs;
    private AuthState current;

    public AuthStateManager(Context context) {
        // The application context keeps the manager from holding on to the activity that asked for
        // it.
        prefs = context.getApplicationContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AuthStateManager getInstance(Context context) {
        AuthStateManager manager = instance.get();
        if (manager == null) {
            manager = new AuthStateManager(context);
            instance = new WeakReference<>(manager);
        }
        return manager;
    }

    /**
     * The stored state; an empty AuthState when none is stored or it cannot be read.
     */
    public synchronized AuthState getCurrent() {
        if (current == null) {
            String json = prefs.getString(KEY_STATE, null);
            // The empty state is assigned first, so a JSONException leaves an empty AuthState
            // cached rather than null.
            current = new AuthState();
            if (json != null) {
                try {
                    current = AuthState.jsonDeserialize(json);
                } catch (JSONException ex) {
                    Log.w(TAG, "Failed to deserialize stored auth state - discarding");
                }
            }
        }
        return current;
    }

    public synchronized AuthState replace(AuthState state) {
        // apply() writes the preferences in the background, while the cached field below changes
        // at once.
        prefs.edit().putString(KEY_STATE, state.jsonSerializeString()).apply();
        current = state;
        return state;
    }

    public synchronized AuthState updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        return replace(state);
    }
}
