/*
 * Runs an OAuth login inside a WebView. On creation it first checks whether stored authorization
 * still matches the current configuration, and finishes early if it does; otherwise it sets up the
 * WebView and, when web message listeners are supported, registers a JavaScript bridge limited to
 * a set of allowed origins. A single-thread executor then runs initAppAuth, which builds or
 * discovers the service configuration and hands off through applyStaticClientId, createAuthRequest
 * and openAuthUrl, ending with the request URL loaded on the UI thread. clientId and authRequest
 * are atomic references shared between the executor and the UI thread, and buildAuthResponseIntent
 * checks a redirect URI against the stored request.
 */
package com.prirarix.authncenter.AuthnUI;

import app.auth.AuthStateManager;
import app.auth.AuthnManager;
import app.auth.Configuration;
import app.authn.plugin.AuthnPlugin;
import app.authn.plugin.BrowserHelper;
import app.authn.plugin.Fido2Bridge;
import app.authn.plugin.Fido2Provider;
import app.auth.webview.AuthnWebViewClient;
import app.webauthn.task.AuthnSession;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.prirarix.authncenter.AuthnCenterInterface;
import com.prirarix.authncenter.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.internal.Logger;

import okio.Buffer;

/**
 * The type Authn web view activity.
 */
public class AuthnWebViewActivity extends AppCompatActivity {

    /**
     * Tag for every log call in the activity; it is also passed to resumeStoredAuthorization.
     */
    public String logTag = AuthnWebViewActivity.class.getSimpleName();

    // state and configuration
    public final AtomicReference<String> clientId = new AtomicReference<>();
    /**
     * Set by createAuthRequest and read by openAuthUrl and buildAuthResponseIntent; initAppAuth
     * clears it to null at the start of each run.
     */
    public final AtomicReference<AuthorizationRequest> authRequest = new AtomicReference<>();
    public final AtomicReference<CustomTabsIntent> customTabsIntent = new AtomicReference<>();

    public AuthStateManager authStateStore;
    public Configuration config;
    /**
     * Single-thread executor for the worker steps; onStop shuts it down and onStart replaces it,
     * because a shut-down executor rejects new submissions.
     */
    public ExecutorService executor;

    private CountDownLatch jsWhiteListSetupComplete = new CountDownLatch(1);
    /**
     * Created only when useInnerWebView is true; stays null in the other branch.
     */
    public AuthnSession jsBridge = null;
    /**
     * Assigned only when the manufacturer or model matches one of two checks in onCreate;
     * onActivityResult skips forwarding while it is null.
     */
    public AuthnPlugin vendorHelper = null;

    /**
     * The Use inner web view.
     * if support jsbridge help
     */
    public boolean useInnerWebView = false;

    /**
     * The Web view client.
     */
    public AuthnWebViewClient webViewClient = new AuthnWebViewClient();

    /**
     * The Web view.
     */
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = Configuration.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
        authStateStore = AuthStateManager.getInstance(this);

        // Must run before any layout work: when it returns true the activity is already finishing,
        // so the WebView is never set up.
        if (resumeStoredAuthorization(this, config, authStateStore, logTag)) {
            return;
        }

        setContentView(R.layout.activity_authn_web_view);
        // Pads the root view by the system bar insets so the page is not drawn under the status or
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        webView = findViewById(R.id.webView);
        // Clears all WebView cookies, so the login page gets no cookies from an earlier session;
        // newer APIs use the async remove plus flush, older ones the deprecated call.
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            cookieManager.removeAllCookie();
        }
        // This flag decides whether the bridge is set up, and it also selects the URL suffixes
        // used in loadAuthUrl and createAuthRequest.
        useInnerWebView = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
        //open webview debug mode in debuggable builds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Remote WebView debugging is turned on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        if (useInnerWebView) {
            jsBridge = new AuthnSession(this);
            webViewClient.activity = this;
            webViewClient.webView = webView;
            webViewClient.pageListener = jsBridge;
            webViewClient.schemeConfig = Configuration.getInstance(this);

            // The allowed-origin list is built from config.scopes plus the login, auth and
            // native-auth URIs, through config.addOrigin; the HashSet below removes duplicates.
            ArrayList<String> screenOrigins = new ArrayList<>();
            if (config.scopes != null) {
                for (String scope : config.scopes) {
                    screenOrigins.add(scope);
                }
            }
            if (config.loginUri != null){
                config.addOrigin(config.loginUri.toString(), screenOrigins);
            }
            if (config.authUri != null){
                config.addOrigin(config.authUri.toString(), screenOrigins);
            }
            if (config.nativeAuthUri != null){
                config.addOrigin(config.nativeAuthUri.toString(), screenOrigins);
            }
            Set<String> screenOriginsSet = new HashSet<>(screenOrigins);
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                // Exposes jsBridge to page scripts under this object name, only for pages whose
                // origin is in screenOriginsSet.
                WebViewCompat.addWebMessageListener(webView, "__webauthn_interface__", screenOriginsSet, jsBridge);
            }
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;

            // The manufacturer is compared case-insensitively and the model is lowercased before
            // the substring check; the first branch that matches wins.
            if ("OPPO".equalsIgnoreCase(manufacturer) || (model != null && model.toLowerCase().contains("oppo"))) {
                vendorHelper = new Fido2Bridge();
            } else if("Huawei".equalsIgnoreCase(manufacturer) || (model != null && model.toLowerCase().contains("huawei"))){
                vendorHelper = new Fido2Provider();
            }

            if(vendorHelper != null){
                // The helper gets the bridge session and this activity before onActivityResult
                // starts forwarding results to it.
                vendorHelper.session = jsBridge;
                vendorHelper.setActivity(this);
            }
            
        }else{
            // Without message-listener support no pageListener is set, so the client has no bridge
            // to notify.
            webViewClient.activity = this;
            webViewClient.webView = webView;
            webViewClient.schemeConfig = Configuration.getInstance(this);
        }

        webView.setWebViewClient(webViewClient);

        ActionBar actionBar = getSupportActionBar();
        Log.e(logTag, " AuthnWebViewActivity  get action bar  = "+actionBar);
        if(actionBar != null){
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.module_action_bar);
            int color = getResources().getColor(R.color.actionbar);
            // A configured colour overrides the resource default only when it is non-null; the
            // status bar follows the same rule below.
            color = config.actionBarColor != null ? config.actionBarColor : color;
            actionBar.setBackgroundDrawable(new ColorDrawable(color));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                color = getResources().getColor(R.color.primaryactionbar);
                color = config.statusBarColor != null ? config.statusBarColor : color;
                getWindow().setStatusBarColor(color);
            }
            // The custom action bar's back view reports a user cancel, the same as the system back
            // key.
            View backView = actionBar.getCustomView().findViewById(R.id.back_trace);
            if(backView != null){
                backView.setOnClickListener(this::onBackClick);
            }
        }

        // initAppAuth runs on the executor, off the UI thread, because it may start network
        // discovery.
        executor.submit(this::initAppAuth);
    }

    /**
     * Shared by the login screens before their layout: sets config.configHash and either reports
     * the stored tokens and finishes the activity (returns true), or, on a configuration change,
     * discards the stored state and saves the new hash.
     */
    public static boolean resumeStoredAuthorization(AppCompatActivity activity, Configuration config,
                                                    AuthStateManager authStateStore, String logTag) {
        // SHA-256 of the configuration's string form, Base64-encoded, is stored in
        // config.configHash before the hasConfigChanged checks below.
        String configJson = config.toString();
        Buffer buffer = new Buffer();
        // getBytes uses the platform default charset.
        buffer.write(configJson.getBytes());
        config.configHash = buffer.sha256().base64();

        // When the user is authorized and the configuration is unchanged, the stored tokens and
        // expiry are reported as a success and the activity finishes.
        if (authStateStore.getCurrent().isAuthorized() && !config.hasConfigChanged()) {
            Log.i(logTag, "User is already authenticated, proceeding to token activity");
            AuthnManager authnManager = AuthnManager.getInstance(activity);
            AuthState authState = AuthStateManager.getInstance(activity).getCurrent();
            authnManager.onAuthorizationSuccess(authState.getAccessToken(),
                    authState.getIdToken(),
                    authState.getAccessTokenExpirationTime());
            activity.finish();
            return true;
        }

        if (config.hasConfigChanged()) {
            Log.i(logTag, "Configuration change detected, discarding old state");
            // On a configuration change the stored state is replaced by an empty AuthState, and
            // the new hash is saved under lastHash.
            authStateStore.replace(new AuthState());
            config.prefs.edit().putString("lastHash", config.configHash).apply();
        }
        return false;
    }

    /**
     * Reports a user-cancel error to AuthnManager, then closes the activity.
     */
    private void onBackClick(View view) {
        AuthnManager.getInstance(this).onAuthorizationFailure(AuthnCenterInterface.AUTH_ERROR_USERCANCEL, "用户取消认证");
        finish();
    }

    private void loadAuthUrl(String url) {
        if(useInnerWebView){
            webView.loadUrl(url+ "&launch=innerwebview");
            Log.e(logTag, "url is ="+url+ "&launch=innerwebview");
        }else{
            webView.loadUrl(url);
            Log.e(logTag, "url is ="+url);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Only request codes 0 and 1 are passed on to the vendor helper; all other results are
        // ignored here.
        if(requestCode == 0 || requestCode == 1) {
            if (vendorHelper != null) {
                vendorHelper.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // shutdownNow interrupts the running task and discards any queued ones.
        executor.shutdownNow();
    }

    @Override
    public void onBackPressed() {
        // Same cancel report as the custom back view.
        AuthnManager.getInstance(this).onAuthorizationFailure(AuthnCenterInterface.AUTH_ERROR_USERCANCEL, "用户取消认证");
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @WorkerThread
    public final void applyStaticClientId() {
        String staticClientId = config.clientId;
        // Without a configured client ID the flow stops here, so no request is built and nothing
        // is loaded.
        if (staticClientId == null) {
            return;
        }

        Log.i(logTag, "Using static client ID: " + staticClientId);
        clientId.set(staticClientId);
        // createAuthRequest is posted to the UI thread; from there it resubmits openAuthUrl to the
        // executor.
        runOnUiThread(this::createAuthRequest);
    }

    @WorkerThread
    public final void initAppAuth(){
        Log.i(logTag, "Initializing AppAuth");

        // Clearing the previous request means openAuthUrl and buildAuthResponseIntent can only see
        // a request built in this run.
        authRequest.set(null);

        customTabsIntent.set(null);

        // With no discovery URI, the service configuration is assembled from Configuration fields.
        // The inner-WebView path uses config.loginUri as the authorization endpoint; the other
        // path uses BrowserHelper.getLoginUri.
        if (config.discoveryUri == null) {
            Log.i(logTag, "Creating auth config from res/raw/auth_config.json");
            if(useInnerWebView) {
                // This local variable shadows the config field, so the field is reached through
                // this.config.
                AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                        this.config.loginUri,
                        this.config.tokenUri,
                        this.config.userInfoUri,
                        this.config.serviceUri
                );

                authStateStore.replace(new AuthState(config));
            }else{
                AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                        BrowserHelper.getLoginUri(this),
                        this.config.tokenUri,
                        this.config.userInfoUri,
                        this.config.serviceUri
                );
                authStateStore.replace(new AuthState(config));
            }
            // Continues on the same executor thread, with no discovery round trip.
            applyStaticClientId();
            return;
        }

        // The callback stores the discovered configuration and goes on to the request.
        Log.i(logTag, "Retrieving OpenID discovery doc");
        // The fetch runs asynchronously, and AppAuth delivers onDiscoveryResult on the main
        // thread.
        AuthorizationServiceConfiguration.fetchFromUrl(
                config.discoveryUri,
                this::onDiscoveryResult,
                config.getConnectionBuilder());
    }

    public final void createAuthRequest() {
        Log.i(logTag, "Creating auth request");
        AuthorizationRequest.Builder authRequestBuilder;
        if(useInnerWebView){
            // In the inner-WebView path the redirect URI is authUri plus "?launch=innerwebview".
            String formatLoginUrl = config.authUri.toString();
            Uri loginUri = null;
            try {
                formatLoginUrl = formatLoginUrl + "?launch=innerwebview";
                loginUri = Uri.parse(formatLoginUrl);
            }catch (Throwable throwable){
                Log.i(BrowserHelper.TAG, formatLoginUrl+" could not be parsed param");
            }

            // Returning here leaves authRequest null, and openAuthUrl is never submitted.
            if(authStateStore.getCurrent().getAuthorizationServiceConfiguration() == null || null == loginUri){
                return;
            }
            authRequestBuilder = new AuthorizationRequest.Builder(
                    authStateStore.getCurrent().getAuthorizationServiceConfiguration(),
                    clientId.get(),
                    "code", // the response_type value: we want a code
                    loginUri);
        }else{
            // The other path takes its redirect URI from BrowserHelper.getInnerLoginUri; a null
            // result also stops the flow.
            Uri loginUri = BrowserHelper.getInnerLoginUri(this);
            if(authStateStore.getCurrent().getAuthorizationServiceConfiguration() == null || null == loginUri){
                return;
            }
            authRequestBuilder = new AuthorizationRequest.Builder(
                    authStateStore.getCurrent().getAuthorizationServiceConfiguration(),
                    clientId.get(),
                    "code", // the response_type value: we want a code
                    loginUri);
        }


        authRequestBuilder
                .setScope(config.scope);

        authRequest.set(authRequestBuilder.build());
        // openAuthUrl is submitted only after authRequest is set, so it never reads a null
        // request.
        executor.submit(this::openAuthUrl);
    }

    @UiThread
    public final void openAuthUrl() {
        Uri uri = authRequest.get().toUri();
        String reqString = uri.toString();
        // A plain text replace changes the PKCE method value in the query, for example
        // "...&code_challenge_method=S256&..." becomes "...&code_challenge_method=SHA256&...". If
        // the result cannot be parsed, nothing is loaded.
        if(reqString.contains("code_challenge_method=S256")){
            reqString = reqString.replace("code_challenge_method=S256", "code_challenge_method=SHA256");
            try {
                uri = Uri.parse(reqString);
            }catch (Throwable throwable){
                Log.i(logTag, "error could not be parsed param = "+reqString);
                return;
            }
        }

        if (uri != null) {
            final String formatLoginUrl = reqString;
            // loadAuthUrl touches the WebView, so it is posted to the UI thread; it loads the
            // rewritten string, not the parsed uri.
            runOnUiThread(() -> {
                loadAuthUrl(formatLoginUrl);
            });
        }
    }

    @MainThread
    public final void onDiscoveryResult(
            AuthorizationServiceConfiguration config,
            AuthorizationException ex) {
        // A failed discovery is logged and the flow ends; the page stays empty.
        if (config == null) {
            Log.i(logTag, "Failed to retrieve discovery document", ex);
            return;
        }

        Log.i(logTag, "Discovery document retrieved");

        authStateStore.replace(new AuthState(config));
        // applyStaticClientId is annotated as worker-thread code, so it goes back onto the
        // executor.
        executor.submit(this::applyStaticClientId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 dials the tel URL held by webViewClient.pendingTelUrl once permission is
        // granted; ACTION_DIAL only opens the dialer with the number filled in.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(webViewClient.pendingTelUrl));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Shown when no installed app can handle the dial intent.
                    Toast.makeText(this, "系统没有电话应用", Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.e(logTag, "tel权限被拒绝");
            }
        }
    }

    public final Intent buildAuthResponseIntent(Uri responseUri) {
        // An error parameter in the redirect becomes an AuthorizationException intent, and no
        // state check is made.
        if (responseUri.getQueryParameterNames().contains("error")) {
            AuthorizationException ex = AuthorizationException.fromOAuthRedirect(responseUri);
            return ex.toIntent();
        }

        // When authRequest is null this test fails, and an IllegalArgumentException is thrown
        // instead of returning an intent.
        if (authRequest.get() instanceof AuthorizationRequest) {
            AuthorizationResponse resp =
                    new AuthorizationResponse.Builder(authRequest.get())
                            .fromUri(responseUri)
                            .build();
            // The states must both be null or be equal. For example, request state "abc" with
            // response state "xyz" gives a STATE_MISMATCH intent, and a null request state with a
            // non-null response state fails the same way.
            if (!((authRequest.get().getState() == null && resp.getState() == null)
                    || (authRequest.get().getState() != null && authRequest.get().getState().equals(resp.getState())))) {
                Logger.warn("State returned in authorization response (%s) does not match state "
                                + "from request (%s) - discarding response",
                        resp.getState(), authRequest.get().getState());
                return AuthorizationException.AuthorizationRequestErrors.STATE_MISMATCH.toIntent();
            }
            // Only a response whose state matches is returned as a success intent.
            return resp.toIntent();
        } else {
            throw new IllegalArgumentException("Malformed request or uri");
        }
    }
}
