/*
 * Finishes an OAuth authorization-code login for AuthnManager. exchangeToken reads the redirect
 * Intent and records the result in the state kept by AuthStateManager. It then either reports
 * tokens that are already valid or starts a token request through AppAuth's AuthorizationService.
 * The reply comes back in handleCodeExchangeResponse, which merges it into the same stored
 * AuthState and ends in saveTokens or notifyError; both hand the outcome to the AuthnManager
 * singleton. One process-wide instance holds the context, state manager, executor and service, and
 * exchangeToken, saveTokens and notifyError do nothing until init has set the context.
 */
package app.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.prirarix.authncenter.AuthnCenterInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

/**
 * 获取授权码，以及获取用户的鉴权等操作，
 *
 */
public class TokenRequestManager {

    /**
     * Created eagerly when the class loads; destroy sets it to null, and getInstance then builds a
     * new, uninitialized instance, so init must be called again after destroy.
     */
    public static TokenRequestManager instance = new TokenRequestManager();

    /**
     * Stays null until init; exchangeToken, saveTokens and notifyError check it and silently
     * return without it.
     */
    public Context context = null;
    public AuthStateManager mStateManager;
    public ExecutorService mExecutor;
    public AuthorizationService mAuthorizationService;

    public static TokenRequestManager getInstance() {
        if (instance == null) {
            instance = new TokenRequestManager();
        }
        return instance;
    }

    /**
     * Disposes the service and stops the executor only when both are set, then drops the instance;
     * the state held by AuthStateManager is left as it is.
     */
    public static void destroy() {
        if (instance != null) {
            if (instance.mAuthorizationService != null && instance.mExecutor != null) {
                instance.mAuthorizationService.dispose();
                instance.mExecutor.shutdownNow();
            }
            instance = null;
        }
    }

    /**
     * Sets the context, state manager and executor that exchangeToken needs.
     */
    public void init(Context context) {
        this.context = context;
        mStateManager = AuthStateManager.getInstance(context);
        // Each init call makes a new single-thread executor; exchangeToken makes another one if
        // this one has been shut down.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public void exchangeToken(Intent intent) {
        Log.d("TokenRequestManager", "exchangeToken() ");
        if (this.context == null) {
            return;
        }
        if (mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadExecutor();
        }

        // A state that is already authorized is reported straight away without reading the Intent,
        // so a repeat call after a finished login does not reach the token endpoint.
        if (mStateManager.getCurrent().isAuthorized()) {
            Log.d("TokenRequestManager", "exchangeToken() mStateManager.getCurrent().isAuthorized()=true");
            saveTokens();
            return;
        }

        // the stored AuthState is incomplete, so check if we are currently receiving the result of
        // the authorization flow from the browser.

        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        // Both lookups give null for an Intent that carries no authorization result, which leads
        // to the reauthorization error below.
        AuthorizationException ex = AuthorizationException.fromIntent(intent);

        if (response != null || ex != null) {
            Log.d("TokenRequestManager", "onStart() updateAfterAuthorization");
            // Recorded before the branches below, so an error response is stored even when no
            // exchange follows.
            mStateManager.updateAfterAuthorization(response, ex);
        }

        if (response != null && response.authorizationCode != null) {
            // authorization code exchange is required

            AuthState authState = mStateManager.getCurrent();
            // The response is applied to the current state and saved before the request is sent,
            // so handleCodeExchangeResponse later merges tokens into a state that already holds
            // this authorization response.
            authState.update(response, ex);
            mStateManager.replace(authState);
            performTokenRequest(response);
            Log.d("TokenRequestManager", "onStart() updateAfterAuthorization & exchangeAuthorizationCode");
        } else if (ex != null) {
            notifyError(AuthnCenterInterface.AUTH_ERROR_INNER_FLOW_FAILED, "Authorization flow failed: " + ex.getMessage());
        } else {
            // Neither a response nor an error was found and the state is not authorized, so only a
            // new login can continue.
            notifyError(AuthnCenterInterface.AUTH_ERROR_INNER_REAUTH, "No authorization state retained - reauthorization required");
        }
    }

    public void saveTokens() {
        if (this.context == null) {
            return;
        }
        AuthnManager authnManager = AuthnManager.getInstance(this.context);
        // Tokens are read from the current stored state rather than from a response, which lets
        // the already-authorized path in exchangeToken use this method too.
        AuthState authState = mStateManager.getCurrent();
        String accessToken = authState.getAccessToken();
        String idToken = authState.getIdToken();
        long expiredTime = authState.getAccessTokenExpirationTime();
        authnManager.onAuthorizationSuccess(accessToken, idToken, expiredTime);
    }

    public void notifyError(int code, String message) {
        if (this.context == null) {
            return;
        }
        AuthnManager authnManager = AuthnManager.getInstance(this.context);
        authnManager.onAuthorizationFailure(code, message);
    }

    @MainThread
    public final void performTokenRequest(AuthorizationResponse response) {
        TokenRequest request = response.createTokenExchangeRequest();
        AuthorizationService.TokenResponseCallback callback = this::handleCodeExchangeResponse;

        ClientAuthentication clientAuth;
        try {
            // Throws when the configured client authentication method is not supported; that case
            // is reported with the unsupported code and no request is sent.
            clientAuth = mStateManager.getCurrent().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            Log.d("TokenRequestManager","Token request cannot be made, client authentication for the token "
                            + "endpoint could not be constructed (%s)", ex);
            notifyError(AuthnCenterInterface.AUTH_ERROR_INNER_UNSUPPORT, "Client authentication method is unsupported");
            return;
        }

        // Asynchronous; AppAuth answers through handleCodeExchangeResponse with a token response
        // or an exception.
        mAuthorizationService.performTokenRequest(request, clientAuth, callback);
    }

    @WorkerThread
    public final void handleCodeExchangeResponse(
            @Nullable TokenResponse tokenResponse,
            @Nullable AuthorizationException authException) {
        Log.d("TokenRequestManager", " handleCodeExchangeResponse");
        AuthState authState = mStateManager.getCurrent();
        // Merging first makes the isAuthorized check below reflect this reply.
        authState.update(tokenResponse, authException);
        mStateManager.replace(authState);
        // An unauthorized state always reports failure with the error text appended; only an
        // authorized state with a token response saves tokens; the last two branches cover a state
        // still authorized by earlier tokens while this exchange returned none.
        if (!mStateManager.getCurrent().isAuthorized()) {
            String message = "Authorization Code exchange failed"
                    + ((authException != null) ? authException.error : "");
            Log.d("TokenRequestManager", " handleCodeExchangeResponse isAuthorized error=" + message);
            notifyError(AuthnCenterInterface.AUTH_ERROR_REQUEST_TOKEN_ERROR, " handleCodeExchangeResponse isAuthorized error=" + message);
        } else if (tokenResponse != null){
            // exchange succeeded
            saveTokens();
            Log.d("TokenRequestManager", " handleCodeExchangeResponse isAuthorized sucessed=");
        } else if (authException != null){
            notifyError(AuthnCenterInterface.AUTH_ERROR_REQUEST_TOKEN_ERROR, authException.errorDescription);
            Log.d("TokenRequestManager", " handleCodeExchangeResponse isAuthorized error");
        } else {
            notifyError(AuthnCenterInterface.AUTH_ERROR_REQUEST_TOKEN_ERROR, "Unknown error.");
        }
    }
}
