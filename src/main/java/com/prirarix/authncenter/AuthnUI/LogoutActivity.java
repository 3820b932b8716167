/*
 * Runs a logout as an OAuth authorization-code request shown in a browser, then reports the
 * outcome to AuthnManager and closes. onCreate styles the screen and queues initAppAuth on a
 * single-thread executor. initAppAuth builds the service configuration, either from the configured
 * service URI or from a fetched discovery document, stores it through AuthStateManager and hands
 * off to startAuthRequest. createAuthRequest then runs on the UI thread, builds the request, and
 * queues a browser warm-up and the launch on the same executor, with a latch holding the launch
 * until the custom tab intent exists. The browser result comes back through onActivityResult,
 * while the cancel button, the back key and the custom back view report a user cancel instead.
 */
package com.prirarix.authncenter.AuthnUI;

import app.authn.plugin.BrowserHelper;
import app.auth.AuthStateManager;
import app.auth.AuthnManager;
import app.auth.Configuration;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.prirarix.authncenter.AuthnCenterInterface;
import com.prirarix.authncenter.R;

import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.ExactBrowserMatcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登出执行
 */
public class LogoutActivity extends AppCompatActivity {
    /**
     * Tag for this screen's log lines, except the URI parse failure in initAppAuth, which logs
     * under BrowserHelper.TAG.
     */
    public String logTag = "LogoutActivity";

    public AuthStateManager authStateManager;
    public Configuration appConfig;
    /**
     * Created on the executor by initAppAuth, which disposes any earlier instance first; onDestroy
     * disposes the last one.
     */
    public AuthorizationService authService;

    /**
     * Written on the UI thread by createAuthRequest and read on the executor by the warm-up and
     * launch tasks, so it is held in an atomic reference.
     */
    public final AtomicReference<AuthorizationRequest> authRequestRef = new AtomicReference<>();
    /**
     * Filled by the warm-up task; launchAuthorizationIntent reads it only after intentReadyLatch
     * is released.
     */
    public final AtomicReference<CustomTabsIntent> customTabsIntentRef = new AtomicReference<>();
    /**
     * Each warmUpBrowser call replaces this with a fresh one-count latch, so a launch never passes
     * on a latch counted down for an earlier request.
     */
    public CountDownLatch intentReadyLatch = new CountDownLatch(1);
    /**
     * A single thread, so submitted tasks run one at a time in submission order; onStop shuts it
     * down and onStart replaces it.
     */
    public ExecutorService executor;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything is submitted; initAppAuth, queued at the end of onCreate, is the
        // first task.
        executor = Executors.newSingleThreadExecutor();
        authStateManager = AuthStateManager.getInstance(this);
        appConfig = Configuration.getInstance(this);

        setContentView(R.layout.activity_logout);
        // Pads the root view by the system bar insets so content is not laid under the status and
        // navigation bars; the insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        ActionBar ab=getSupportActionBar();
        if (null!=ab){

            // Set up your ActionBar
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ab.setCustomView(R.layout.module_action_bar);
            int defaultActionbar= getResources().getColor(R.color.actionbar);
            // A non-null appConfig.actionBarColor is used as the action bar color. Otherwise
            // R.color.actionbar is used.
            ab.setBackgroundDrawable(new ColorDrawable(appConfig.actionBarColor==null?defaultActionbar:appConfig.actionBarColor));

            // setStatusBarColor exists only from API 21, so older devices keep the theme's status
            // bar.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                int defaultStatusBarColor= getResources().getColor(R.color.primaryactionbar);
                // A non-null appConfig.statusBarColor is used as the status bar color. Otherwise
                // R.color.primaryactionbar is used.
                this.getWindow().setStatusBarColor(appConfig.statusBarColor==null?defaultStatusBarColor:appConfig.statusBarColor);
            }


            // The back arrow lives in the custom action bar layout, so it is looked up there; like
            // the cancel button and the back key, it ends the logout as a user cancel.
            View backView = ab.getCustomView().findViewById(R.id.back_trace);
            if(backView!=null){
                backView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAuthentication();
                    }
                });
            }
        }


        View cancelView = findViewById(R.id.cancel_button);
        if(cancelView!=null){
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelAuthentication();
                }
            });
        }

        // Setup runs off the UI thread; the UI changes it needs are posted back with
        // runOnUiThread.
        executor.submit(this::initAppAuth);
        Log.d(logTag, "oncreate mAuthStateManager.getCurrent().isAuthorized()=" + authStateManager.getCurrent().isAuthorized());

    }


    // 取消认证
    public void cancelAuthentication(){
        // Reports AUTH_ERROR_USERCANCEL before closing, so the caller gets an answer even though
        // no browser result arrives.
        AuthnManager.getInstance(this).onAuthorizationFailure(AuthnCenterInterface.AUTH_ERROR_USERCANCEL, "用户取消认证");
        finish();
    }


    // 拦截返回键
    @Override
    public void onBackPressed() {
        cancelAuthentication();
    }

    // onstart
    @Override
    public void onStart() {
        super.onStart();

        // onStop shuts the executor down, so on return to the screen (for example after the
        // browser) a new one is made; on the first start after onCreate the existing one is kept.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        Log.d(logTag, "onStart() ");
    }

    // onstop
    @Override
    public void onStop() {
        super.onStop();
        // shutdownNow drops queued tasks and interrupts a running one, such as a launch waiting on
        // intentReadyLatch.
        executor.shutdownNow();
        Log.d(logTag, "onStop() ");
    }

    // ondestroy
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (authService != null) {
            authService.dispose();
        }
        Log.d(logTag, "onDestroy() ");
    }



    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //授权码方式重定向前一个结果信息
        if (resultCode == RESULT_CANCELED) {
            AuthnManager.getInstance(this).dispatchResult(100, "end session error");
        } else {
            AuthnManager.getInstance(this).dispatchResult(0, "");
        }
        finish();

        Log.d(logTag, "onActivityResult() requestCode=" + requestCode + "  resultCode=" + resultCode);

    }


    /**
     * Initializes the authorization service configuration if necessary, either from the local
     * static values or by retrieving an OpenID discovery document.
     */
    @WorkerThread
    public final void initAppAuth() {

        Log.i(logTag, "Initializing AppAuth");

        // initAppAuth can run more than once; the old service is disposed before the field is
        // overwritten, so it is not left undisposed.
        if (authService != null) {
            Log.i(logTag, "Discarding existing AuthService instance");
            authService.dispose();
        }

        Log.i(logTag, "Creating authorization service");
        authService = createAuthorizationService(this, appConfig);

        // Clears the request and the custom tab intent, so nothing from an earlier run is launched
        // with the new service.
        authRequestRef.set(null);
        customTabsIntentRef.set(null);

        // initial stlye: the configured colour, as onCreate sets it
        ActionBar ab=getSupportActionBar();
        if (null!=ab){
            int defaultActionbar= getResources().getColor(R.color.actionbar);
            // a view: changed on the UI thread, not this worker
            runOnUiThread(() -> ab.setBackgroundDrawable(new ColorDrawable(appConfig.actionBarColor==null?defaultActionbar:appConfig.actionBarColor)));
        }


        // Without a discovery URI the configuration is built locally from
        // Configuration.serviceUri.
        if (appConfig.discoveryUri == null) {
            Log.i(logTag, "Creating auth config from res/raw/auth_config.json");
            AuthorizationServiceConfiguration config = null;

            // 重定向链接处理
            Uri serviceRedirect = Configuration.getInstance(LogoutActivity.this).serviceUri;
            // Example: with serviceUri S and an inner authn URI of a:b/c, the result is
            // S?service=a%3Ab%2Fc, since URLEncoder encodes ':' and '/'.
            if(null!=serviceRedirect){
                String serviceRedirectStr = serviceRedirect.toString();
                try {
                    Uri redirectUri = BrowserHelper.getInnerAuthnUri(LogoutActivity.this);
                    serviceRedirectStr += "?service=" + URLEncoder.encode(redirectUri.toString(), "UTF-8");
                    serviceRedirect = Uri.parse(serviceRedirectStr);
                } catch (Throwable throwable) {
                    Log.i(BrowserHelper.TAG, serviceRedirectStr + " could not be parsed param");
                    // On any failure there are no endpoints, and the logout ends with an error.
                    serviceRedirect = null;
                }
            }
            // Null here means either no serviceUri was configured or building the parameter threw;
            // the error result and finish are posted to the UI thread, and return stops the setup.
            if (serviceRedirect == null) {
                runOnUiThread(() -> {
                    AuthnManager.getInstance(this).dispatchResult(100, "end session error");
                    finish();
                });
                return;
            }


            // One URI serves as every endpoint; the authorization request built later opens it
            // with the service parameter attached.
            config = new AuthorizationServiceConfiguration(
                    serviceRedirect, // authorization
                    serviceRedirect, // token endpoint
                    serviceRedirect, // registration
                    serviceRedirect);// end session

            authStateManager.replace(new AuthState(config));

            // Already on the executor, so startAuthRequest is called directly; the discovery path
            // re-submits it instead, because its callback arrives on the main thread.
            startAuthRequest();
        } else {
            Log.i(logTag, "Retrieving OpenID discovery doc");
            // Fetches asynchronously and calls onDiscoveryDocumentRetrieved with either a
            // configuration or an exception.
            AuthorizationServiceConfiguration.fetchFromUrl(
                    appConfig.discoveryUri,
                    this::onDiscoveryDocumentRetrieved, appConfig.getConnectionBuilder());
        }
    }

    /**
     * Handles the authorization service configuration discovery response, which may be the result
     * of an explicit initialization, or an implicit one (e.g. tokens exist, but needs refresh).
     */
    @MainThread
    public final void onDiscoveryDocumentRetrieved(
            AuthorizationServiceConfiguration config,
            AuthorizationException ex) {
        // On failure only a log line is written: no result is dispatched, and the screen stays
        // open until the user cancels.
        if (config == null) {
            Log.i(logTag, "Failed to retrieve discovery document", ex);
            return;
        }

        Log.i(logTag, "Discovery document retrieved");
        authStateManager.replace(new AuthState(config));

        // WrongThread inference is incorrect for lambdas
        // noinspection WrongThread
        executor.submit(this::startAuthRequest);
    }

    /**
     * Logs the client ID and creates the authorization request on the UI thread.
     */
    @WorkerThread
    public final void startAuthRequest() {

        // Only logs, then moves to the UI thread where the request is built.
        Log.i(logTag, "Using static client ID: " + appConfig.clientId);
        // WrongThread inference is incorrect for lambdas
        // noinspection WrongThread
        runOnUiThread(this::createAuthRequest);

    }


    /**
     * Creates the current authorization request and starts launching it.
     */
    public final void createAuthRequest() {
        Log.i(logTag, "Creating auth request");


        // Uses response type "code" with appConfig.nativeAuthUri as the redirect and the
        // configuration just stored; the builder's default PKCE challenge method is S256, which
        // useSha256ChallengeMethod later rewrites.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                authStateManager.getCurrent().getAuthorizationServiceConfiguration(),
                appConfig.clientId,
                "code",
                appConfig.nativeAuthUri)
                .setScope(appConfig.scope);


        authRequestRef.set(builder.build());

        // Order matters: warmUpBrowser resets the latch and queues the warm-up before the launch
        // is queued, so the launch waits on that new latch and, on the single-thread executor,
        // runs after the warm-up.
        warmUpBrowser();
        executor.submit(this::launchAuthorizationIntent);
    }


    @WorkerThread
    public final void launchAuthorizationIntent() {
        try {
            // Blocks until the warm-up task has stored the custom tab intent; an interrupt, as
            // from onStop's shutdownNow, is only logged.
            intentReadyLatch.await();
        } catch (InterruptedException ie) {
            Log.w(logTag, "Interrupted while waiting for auth intent");
        }
        Intent intent = authService.getAuthorizationRequestIntent(authRequestRef.get(), customTabsIntentRef.get());
        // Must run after getAuthorizationRequestIntent, since it edits the extras of the intent
        // just built.
        useSha256ChallengeMethod(intent, logTag);

        // Request code 101 is passed on, though onActivityResult does not look at it.
        startActivityForResult(intent, 101);
    }

    /**
     * Shared by the browser screens: an AuthorizationService that opens the browser BrowserHelper
     * picks and connects through appConfig's connection builder.
     */
    public static AuthorizationService createAuthorizationService(Context context, Configuration appConfig) {
        // WARNING: accepting an arbitrary browser can leave you vulnerable to attacks.
        // 警告：接受任意浏览器可能会使您容易受到攻击。
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        // If BrowserHelper returns no descriptor, any browser may be used; otherwise only the
        // exact browser it chose.
        BrowserDescriptor browserDescriptor = BrowserHelper.selectBrowser(context);
        BrowserMatcher browserMatcher = null;
        if (browserDescriptor == null) {
            browserMatcher = AnyBrowserMatcher.INSTANCE;
        }else {
            browserMatcher = new ExactBrowserMatcher(browserDescriptor);
        }
        builder.setBrowserMatcher(browserMatcher);

        // The same connection builder is passed to the discovery fetch in initAppAuth, so both go
        // through one network setup.
        builder.setConnectionBuilder(appConfig.getConnectionBuilder());

        return new AuthorizationService(context, builder.build());
    }

    /**
     * Rewrites the code challenge method of AppAuth's authorization intent from S256 to SHA256,
     * in the serialized request and in the browser URI.
     */
    public static void useSha256ChallengeMethod(Intent intent, String logTag) {
        // Values are read from the extras bundle and each change is written back with putExtra, so
        // the intent itself carries it; an absent key leaves that part unchanged.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("authRequest")){
                try{
                    String authRequest = bundle.getString("authRequest");
                    JSONObject jsonobject = new JSONObject(authRequest);
                    // Only an existing challenge method field is overwritten, so a request without
                    // one keeps none; on a JSON error the extra is left as it was.
                    if(jsonobject.has("codeVerifierChallengeMethod")){
                        jsonobject.put("codeVerifierChallengeMethod", "SHA256");
                    }
                    intent.putExtra("authRequest", jsonobject.toString());
                }catch (JSONException e){
                    Log.i(logTag, "revision failed");
                }
            }

            if (bundle.containsKey("authIntent")){
                Intent authIntent = bundle.getParcelable("authIntent");
                String oldUri = authIntent.getData().toString();
                // Plain text replacement: a URI containing code_challenge_method=S256 gets
                // code_challenge_method=SHA256, and any other URI is left untouched.
                if(oldUri != null && oldUri.contains("code_challenge_method=S256")){
                    String newUri = oldUri.replace("code_challenge_method=S256", "code_challenge_method=SHA256");
                    try {
                        authIntent.setData(Uri.parse(newUri));
                        // The edited inner intent is put back under the same key.
                        intent.putExtra("authIntent", authIntent);
                    }catch (Throwable throwable){
                        Log.i(logTag, newUri + " could not be parsed param");
                    }
                }
            }
        }
    }


    /**
     * Warms up the browser for the pending authorization request.
     */

    public final void warmUpBrowser() {
        intentReadyLatch = new CountDownLatch(1);
        // The builder is given the request URI so the browser can prepare for it before the launch
        // task runs.
        executor.execute(() -> {
            Log.i(logTag, "Warming up browser instance for auth request");
            CustomTabsIntent.Builder intentBuilder =
                    authService.createCustomTabsIntentBuilder(authRequestRef.get().toUri());
            customTabsIntentRef.set(intentBuilder.build());
            // Releases launchAuthorizationIntent, which is waiting on this latch.
            intentReadyLatch.countDown();
        });

    }


}
