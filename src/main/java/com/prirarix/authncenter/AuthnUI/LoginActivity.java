/*
 * Runs a browser authorization-code login in an activity that shows no layout. onCreate stops
 * early when AuthnWebViewActivity.resumeStoredAuthorization returns true. Otherwise initAppAuth
 * runs on a single worker thread, builds the service configuration from the configured endpoints
 * or from a fetched discovery document, and stores it as a fresh AuthState. createAuthRequest then
 * builds the code request on the main thread, and launchAuthorizationIntent starts it for result
 * back on the worker. onActivityResult turns a cancel into a user-cancel failure or forwards the
 * response extras to TokenActivity, and finishes in both cases.
 */
package com.prirarix.authncenter.AuthnUI;

import app.authn.plugin.BrowserHelper;
import app.auth.AuthStateManager;
import app.auth.AuthnManager;
import app.auth.Configuration;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AppCompatActivity;

import com.prirarix.authncenter.AuthnCenterInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

/**
 * 浏览器登录：opens the authorization request in the browser that BrowserHelper picks and hands
 * the authorization response to TokenActivity, which exchanges the code. It shows no layout.
 */
public class LoginActivity extends AppCompatActivity {
    public String logTag = "LoginActivity";

    /**
     * Marks the authorization launch so onActivityResult ignores results from any other request.
     */
    private static final int RC_AUTH = 100;

    public AuthStateManager authStateManager;
    public Configuration config;
    public AuthorizationService authService;
    public ExecutorService executor;

    /**
     * Carries the request built on the main thread in createAuthRequest over to the worker thread
     * that launches it.
     */
    public final AtomicReference<AuthorizationRequest> authRequestRef = new AtomicReference<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single thread keeps initAppAuth and launchAuthorizationIntent in order and off the
        // main thread.
        executor = Executors.newSingleThreadExecutor();
        authStateManager = AuthStateManager.getInstance(this);
        config = Configuration.getInstance(this);
        // A true result means nothing further is needed, so initAppAuth is never submitted and
        // authService stays null.
        if (AuthnWebViewActivity.resumeStoredAuthorization(this, config, authStateManager, logTag)) {
            return;
        }
        executor.submit(this::initAppAuth);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow stops queued work; authService is null-checked because initAppAuth may never
        // have run.
        executor.shutdownNow();
        if (authService != null) {
            authService.dispose();
        }
    }

    @Override
    public void onBackPressed() {
        // The same user-cancel failure as a browser cancel; the browser test sees it as code -2.
        AuthnManager.getInstance(this).onAuthorizationFailure(AuthnCenterInterface.AUTH_ERROR_USERCANCEL, "用户取消认证");
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_AUTH) {
            return;
        }
        if (resultCode == RESULT_CANCELED) {
            AuthnManager.getInstance(this).onAuthorizationFailure(AuthnCenterInterface.AUTH_ERROR_USERCANCEL, "用户取消认证");
        } else {
            // the authorization response (or its error) goes on to the code exchange
            Intent tokenIntent = new Intent(this, TokenActivity.class);
            if (data != null) {
                // With no result data, TokenActivity is started without any response extras.
                tokenIntent.putExtras(data);
            }
            startActivity(tokenIntent);
        }
        // The activity has no layout of its own, so it finishes once the result has been handed
        // on.
        finish();
    }

    @WorkerThread
    public final void initAppAuth() {
        Log.i(logTag, "Initializing AppAuth");
        authService = LogoutActivity.createAuthorizationService(this, config);

        // Without a discovery URI the configuration is built locally, and the authorization
        // endpoint comes from BrowserHelper.getLoginUri rather than from config.authUri.
        if (config.discoveryUri == null) {
            AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
                    BrowserHelper.getLoginUri(this),
                    config.tokenUri,
                    config.userInfoUri,
                    config.serviceUri);
            authStateManager.replace(new AuthState(serviceConfig));
            // This runs on the executor, but createAuthRequest is marked @MainThread, so it is
            // posted to the UI thread.
            runOnUiThread(this::createAuthRequest);
        } else {
            Log.i(logTag, "Retrieving OpenID discovery doc");
            // AppAuth delivers the fetched configuration, or the error, to
            // onDiscoveryDocumentRetrieved on the main thread.
            AuthorizationServiceConfiguration.fetchFromUrl(
                    config.discoveryUri,
                    this::onDiscoveryDocumentRetrieved, config.getConnectionBuilder());
        }
    }

    @MainThread
    public final void onDiscoveryDocumentRetrieved(
            AuthorizationServiceConfiguration serviceConfig,
            AuthorizationException ex) {
        if (serviceConfig == null) {
            Log.i(logTag, "Failed to retrieve discovery document", ex);
            return;
        }
        authStateManager.replace(new AuthState(serviceConfig));
        createAuthRequest();
    }

    @MainThread
    public final void createAuthRequest() {
        // config.authUri goes in as the redirect URI of a "code" response-type request, built on
        // the configuration that was just stored.
        authRequestRef.set(new AuthorizationRequest.Builder(
                authStateManager.getCurrent().getAuthorizationServiceConfiguration(),
                config.clientId,
                "code",
                config.authUri)
                .setScope(config.scope)
                .build());
        // Launching goes back to the worker thread, where authService was created.
        executor.submit(this::launchAuthorizationIntent);
    }

    @WorkerThread
    public final void launchAuthorizationIntent() {
        Intent intent = authService.getAuthorizationRequestIntent(authRequestRef.get());
        // The browser test checks that the resulting URL carries code_challenge_method=SHA256.
        LogoutActivity.useSha256ChallengeMethod(intent, logTag);
        startActivityForResult(intent, RC_AUTH);
    }
}
