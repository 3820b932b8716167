/*
 * Finishes an OpenID Connect sign-in on Android. onStart reads the authorization response or error
 * that the redirect left on the launching intent, stores it through AuthStateManager, and trades
 * the authorization code for tokens through AuthorizationService. The token callback merges the
 * answer into the shared AuthState and then moves to the main thread to show either the error or
 * the success status. On success it hands the access token, ID token and expiry to AuthnManager
 * and closes the activity. Pressing back, or tapping the custom back view, reports a failure code
 * to AuthnManager instead. The two boolean flags record whether the exchange was sent and whether
 * its answer arrived, and together they choose between these outcomes.
 */
package com.prirarix.authncenter.AuthnUI;

import app.auth.AuthStateManager;
import app.auth.AuthnManager;
import app.auth.Configuration;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.snackbar.Snackbar;
import com.prirarix.authncenter.AuthnCenterInterface;
import com.prirarix.authncenter.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenActivity extends AppCompatActivity {

    private static final String TAG = "TokenActivity";

    /**
     * Bundle key for the user info JSON string; onSaveInstanceState writes it and onCreate reads
     * it back.
     */
    private static final String KEY_USER_INFO = "userInfo";

    public AuthorizationService mAuthService;
    public AuthStateManager mStateManager;
    public final AtomicReference<JSONObject> mUserInfoJson = new AtomicReference<>();
    public ExecutorService mExecutor;
    public Configuration mConfiguration;

    /**
     * Set only in handleCodeExchangeResponse, once the token endpoint has answered;
     * cancelAuthorization reads it to pick which failure code it reports.
     */
    public boolean mIsCodeExchangeDone = false;
    /** The code is single-use: one exchange an instance, answered through its callback. */
    public boolean mIsCodeExchangeStarted = false;
    /**
     * Request code that onActivityResult matches; a RESULT_OK result for it signs out without
     * restarting authorization.
     */
    private static final int END_SESSION_REQUEST_CODE = 911;

    @Override
    @MainThread
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStateManager = AuthStateManager.getInstance(this);
        mExecutor = Executors.newSingleThreadExecutor();

        mConfiguration = Configuration.getInstance(this);
        // A changed configuration makes the stored state stale, so it is cleared and authorization
        // starts over. signOut finishes the activity here, so Android skips onStart and goes
        // straight to onDestroy, and the views and mAuthService are never set up.
        if (mConfiguration.hasConfigChanged()) {
            Toast.makeText(this, "Configuration change detected", Toast.LENGTH_SHORT).show();
            signOut(true);
            return;
        }

        setContentView(R.layout.activity_token);

        // Pads the root view by the system bar insets so its content is not drawn under the status
        // or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Built with the connection builder from Configuration, so the token request uses the same
        // connection setup as the rest of the configured flow.
        mAuthService = new AuthorizationService(
                this,
                new AppAuthConfiguration.Builder()
                        .setConnectionBuilder(mConfiguration.getConnectionBuilder())
                        .build());

        showGettingStatus();
        // Only a non-null saved string is parsed. Malformed JSON is logged and dropped, leaving
        // mUserInfoJson null instead of failing the creation.
        if (savedInstanceState != null && savedInstanceState.getString(KEY_USER_INFO) != null) {
            try {
                mUserInfoJson.set(new JSONObject(savedInstanceState.getString(KEY_USER_INFO)));
            } catch (JSONException ex) {
                Log.e(TAG, "Failed to parse saved user info JSON, discarding", ex);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.module_action_bar);

            int actionBarColor = getResources().getColor(R.color.actionbar);
            // Colors from Configuration win when they are set. For example, a null actionBarColor
            // keeps R.color.actionbar, and the status bar color follows the same rule.
            actionBarColor = (mConfiguration.actionBarColor != null) ? mConfiguration.actionBarColor : actionBarColor;
            actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));

            // Window.setStatusBarColor exists only from API 21, so older devices keep their
            // default status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int primaryActionBarColor = getResources().getColor(R.color.primaryactionbar);
                primaryActionBarColor = (mConfiguration.statusBarColor != null) ? mConfiguration.statusBarColor : primaryActionBarColor;
                getWindow().setStatusBarColor(primaryActionBarColor);
            }

            // The custom back view acts like the system back button and reports a cancel.
            View foundView = actionBar.getCustomView().findViewById(R.id.back_trace);
            if (null != foundView) {
                foundView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAuthorization();
                    }
                });
            }
        }
        Log.d(TAG, "onCreate() ");
    }

    @Override
    @MainThread
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart() ");
        // Replaces an executor that has already been shut down, so later work always has a live
        // single-thread executor.
        if (mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadExecutor();
        }

        // A state that is already authorized is reported straight away, with no new exchange. For
        // example, an activity started again after a successful exchange hands the stored tokens
        // to AuthnManager and finishes.
        if (mStateManager.getCurrent().isAuthorized()) {
            Log.d(TAG, "onStart() mStateManager.getCurrent().isAuthorized()=true");
            TextView statusInfo = findViewById(R.id.textView_status_info);
            TextView statusTips = findViewById(R.id.textView_status_tips);
            statusInfo.setText(R.string.acesstoken_success_status);
            statusTips.setText(R.string.acesstoken_sucess_tips);

            AuthnManager authnManager = AuthnManager.getInstance(this);
            AuthState state = mStateManager.getCurrent();
            if (state != null) {
                authnManager.onAuthorizationSuccess(state.getAccessToken(), state.getIdToken(), state.getAccessTokenExpirationTime());
                finish();
            }

            return;
        }

        // Back from the background while the exchange runs: its callback reports the outcome.
        if (mIsCodeExchangeStarted) {
            return;
        }

        // 恢复 AuthorizationResponse 和 AuthorizationException
        // AuthorizationResponse 回调
        AuthorizationResponse response = AuthorizationResponse.fromIntent(getIntent());
        // AuthorizationException 异常
        AuthorizationException ex = AuthorizationException.fromIntent(getIntent());

        // Either result from the intent is saved before it is acted on, so the state manager
        // records failures as well as codes.
        if (response != null || ex != null) {
            Log.d(TAG, "onStart() updateAfterAuthorization");
            // 保存回调
            mStateManager.updateAfterAuthorization(response, ex);
        }

        // Only a response that carries a code starts the exchange. A response with no code falls
        // to the last branch and shows the error.
        if (response != null && response.authorizationCode != null) {
            // 获得了授权码
            // 进行授权前的后续的获取Token环节

            // authorization completed
            AuthState state = mStateManager.getCurrent();
            state.update(response, ex);
            mStateManager.replace(state);
            performTokenExchange(response);

            Log.d(TAG, "onStart() updateAfterAuthorization & exchangeAuthorizationCode");
        } else if (ex != null) {
            // 获取AuthorizationResponse异常
            showError();
        } else {
            // 不应该执行到这里

            showError();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The user info is saved only when present. Otherwise the key is absent, and onCreate
        // skips parsing on restore.
        if (mUserInfoJson.get() != null) {
            outState.putString(KEY_USER_INFO, mUserInfoJson.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // not created when onCreate returned early after a configuration change
        if (mAuthService != null) {
            mAuthService.dispose();
        }
        mExecutor.shutdownNow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer to END_SESSION_REQUEST_CODE signs out and closes. Any other
        // result, including one for another request code, keeps the activity open and shows the
        // snackbar.
        if (requestCode == END_SESSION_REQUEST_CODE && resultCode == RESULT_OK) {
            signOut(false);
            finish();
        } else {
            Snackbar.make(findViewById(R.id.coordinator), "Sign out canceled", Snackbar.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onBackPressed() {
        cancelAuthorization();
    }

    public void cancelAuthorization() {
        AuthnManager authnManager = AuthnManager.getInstance(this);
        // Example: if the exchange answered with a failure and the user then presses back, the
        // done flag is true and EXCHANGETOKEN_FAILED is reported. A back press while still waiting
        // reports USERCANCEL_TOKEN.
        if (mIsCodeExchangeDone) {
            authnManager.onAuthorizationFailure(AuthnCenterInterface.AUTH_ERROR_EXCHANGETOKEN_FAILED, " 获取token失败取消");
        } else {
            authnManager.onAuthorizationFailure(AuthnCenterInterface.AUTH_ERROR_USERCANCEL_TOKEN, " 获取token中取消");
        }

        finish();
    }

    @MainThread
    public final void showError() {
        TextView statusInfo = findViewById(R.id.textView_status_info);
        TextView statusTips = findViewById(R.id.textView_status_tips);
        statusInfo.setText(R.string.acesstoken_error);
        statusTips.setText(R.string.acesstoken_error_tips);
    }

    @MainThread
    public final void showGettingStatus() {
        TextView statusInfo = findViewById(R.id.textView_status_info);
        TextView statusTips = findViewById(R.id.textView_status_tips);
        statusInfo.setText(R.string.acesstoken_getting);
        statusTips.setText(R.string.acesstoken_getting_tips);
    }

    @MainThread
    public final void showSuccess() {
        TextView statusInfo = findViewById(R.id.textView_status_info);
        TextView statusTips = findViewById(R.id.textView_status_tips);
        statusInfo.setText(R.string.acesstoken_success_status);
        statusTips.setText(R.string.acesstoken_sucess_tips);

        AuthnManager authnManager = AuthnManager.getInstance(this);
        AuthState state = mStateManager.getCurrent();
        if (state != null) {
            authnManager.onAuthorizationSuccess(state.getAccessToken(), state.getIdToken(), state.getAccessTokenExpirationTime());
            finish();
        }
    }

    @MainThread
    public final void performTokenExchange(
            AuthorizationResponse response) {
        showGettingStatus();

        // Builds the authorization-code grant request from the response, which pairs the code with
        // the request that produced it.
        TokenRequest request = response.createTokenExchangeRequest();
        // 通过回调函数处理正式返回
        AuthorizationService.TokenResponseCallback callback = this::handleCodeExchangeResponse;

        ClientAuthentication clientAuthentication;
        try {
            // This throws when the stored client authentication method is unsupported. In that
            // case no request is sent and mIsCodeExchangeStarted stays false.
            clientAuthentication = mStateManager.getCurrent().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            Log.d(TAG, "Token request cannot be made, client authentication for the token "
                    + "endpoint could not be constructed (%s)", ex);
            showError();

            return;
        }

        // Set before sending, so an onStart during the request returns early. Without it, onStart
        // would read the intent again and send the single-use code a second time.
        mIsCodeExchangeStarted = true;
        mAuthService.performTokenRequest(
                request,
                clientAuthentication,
                callback);
    }

    @WorkerThread
    public final void handleCodeExchangeResponse(
            @Nullable TokenResponse tokenResponse,
            @Nullable AuthorizationException authException) {
        Log.d(TAG, " handleCodeExchangeResponse");
        // Set even when the exchange fails, so a later cancel reports EXCHANGETOKEN_FAILED.
        mIsCodeExchangeDone = true;
        AuthState state = mStateManager.getCurrent();
        // update merges either the token response or the exception into the state. Replacing the
        // state makes the result visible to later getCurrent calls, including the check below.
        state.update(tokenResponse, authException);
        mStateManager.replace(state);

        // Success is judged from the merged state, not from tokenResponse alone.
        if (!mStateManager.getCurrent().isAuthorized()) {
            final String message = "Authorization Code exchange failed"
                    + ((authException != null) ? authException.error : "");

            Log.d(TAG, " handleCodeExchangeResponse isAuthorized error=" + message);
            // The UI methods touch views, so they are posted to the main thread. showSuccess also
            // reports the tokens to AuthnManager and finishes the activity.
            runOnUiThread(this::showError);
        } else {
            runOnUiThread(this::showSuccess);
            Log.d(TAG, " handleCodeExchangeResponse isAuthorized sucessed=");
        }
    }

    @MainThread
    public final void signOut(boolean refreshAccessToken) {
        // 清除所有的授权，即清除授权状态
        AuthState currentState = mStateManager.getCurrent();
        // The new state keeps only the service configuration and, when present, the registration
        // response. Tokens and the earlier authorization response are dropped.
        AuthState clearedState =
                new AuthState(currentState.getAuthorizationServiceConfiguration());
        if (currentState.getLastRegistrationResponse() != null) {
            clearedState.update(currentState.getLastRegistrationResponse());
        }
        mStateManager.replace(clearedState);

        // true restarts authorization, and onAuthorizationFailure() reports it if the start is refused. false
        // reports code 100 to AuthnManager instead.
        if (refreshAccessToken) {
            // 重新开始授权
            AuthnManager authnManager = AuthnManager.getInstance(this);
            if (!authnManager.startAuthorization(this)) {
                authnManager.onAuthorizationFailure();
            }
            finish();
        } else {
            AuthnManager.getInstance(this).onAuthorizationFailure(AuthnCenterInterface.AUTH_ERROR_STARTAUTN_FAILED, "start authorization failed");
            finish();
        }
    }
}
