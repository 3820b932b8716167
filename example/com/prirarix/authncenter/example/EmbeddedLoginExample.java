/*
 * Runs one sign-in twice under Robolectric against a local IdentityServer: first through an
 * AuthnCenterSDK configured setter by setter, then through an AuthnCenterUniSDK module configured
 * from a JSON options object. After each getAuthenticationIntent call, playWebView builds the
 * AuthnWebViewActivity that the host started and plays the page's part. It reads the URL the
 * WebView loaded, asks the server where that page redirects, and hands the redirect to the
 * activity's WebView client. waitUntil then drives the main looper until the callback has written
 * its result into a one-element array, and the result is printed. The server is closed when the
 * try block ends.
 */
package com.prirarix.authncenter.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.prirarix.authncenter.AuthnCenterCallback;
import com.prirarix.authncenter.AuthnCenterInterface;
import com.prirarix.authncenter.AuthnCenterSDK;
import com.prirarix.authncenter.AuthnCenterUniSDK;
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.IdentityServer;

/**
 * A host app's part, under Robolectric: sign in in the embedded WebView against the identity
 * server stand-in, first through the native API, then through the uni-app module.
 * Run: mvn -B -q test -Dtest=EmbeddedLoginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedLoginExample {
    /**
     * Kept as a field because playWebView reads the host's next started intent from it.
     */
    private Activity host;

    @Test
    public void signIn() throws Exception {
        try (IdentityServer server = IdentityServer.start()) {
            // setup() takes the activity through create, start and resume, so it can start other
            // activities for the SDK.
            host = Robolectric.buildActivity(Activity.class).setup().get();

            AuthnCenterSDK sdk = new AuthnCenterSDK(host);
            sdk.setClientId("demo-client");
            sdk.setRedirectUri("demo://callback");
            sdk.setEndSessionRedirectUri("demo://logout");
            sdk.setAuthorizationScope("openid profile");
            sdk.setAuthorizationEndpointUri(server.url("/authorize"));
            sdk.setAuthorizationTokenEndpointUri(server.url("/token"));
            sdk.setUserInfoEndpointUri(server.url("/userinfo"));
            sdk.setEndSessionEndpoint(server.url("/logout"));
            sdk.setLaunchScheme("demo");
            // Lets the endpoint URLs taken from server.url be used without https.
            sdk.setHttpsRequired(false);
            // The embedded scene is what makes the SDK start AuthnWebViewActivity, which
            // playWebView builds from the host's next started intent.
            sdk.setAuthorizationScene(AuthnCenterInterface.AuthorizationScene.EmbeddedWebView);
            // The anonymous callback cannot assign a local variable, but it can write into an
            // array element; null means no answer has arrived yet, which is what waitUntil polls.
            String[] nativeResult = new String[1];
            sdk.getAuthenticationIntent(host, new AuthnCenterCallback() {
                @Override
                public void onSuccess(String accessToken) {
                    nativeResult[0] = "onSuccess " + accessToken;
                }

                @Override
                public void onFailure(long errorCode, CharSequence msg) {
                    nativeResult[0] = "onFailure " + errorCode + " " + msg;
                }
            });
            // The callback can only fire after the redirect reaches the WebView client, so the
            // page must be played before waiting.
            playWebView();
            waitUntil(() -> nativeResult[0] != null);
            System.out.println("AuthnCenterSDK callback: " + nativeResult[0]);

            // The logout result is only printed when its callback runs; nothing here waits for it.
            sdk.endSession(host, new AuthnCenterCallback() {
                @Override
                public void onSuccess(String result) {
                    System.out.println("AuthnCenterSDK endSession: " + result);
                }

                @Override
                public void onFailure(long errorCode, CharSequence msg) {
                    System.out.println("AuthnCenterSDK endSession failed: " + errorCode + " " + msg);
                }
            });

            AuthnCenterUniSDK module = new AuthnCenterUniSDK();
            // The module is given its host through mUniSDKInstance, which is set before
            // initContext is called.
            module.mUniSDKInstance = new UniSDKInstance(host);
            module.initContext();
            // The uni-app options use their own key names, spelled as they stand here (for example
            // launchSheme and redirectUrl), and the scene is given as a number; playWebView
            // afterwards expects an AuthnWebViewActivity to have been started.
            JSONObject options = JSONObject.parseObject("{\"clientId\":\"demo-client\",\"redirectUrl\":\"demo://callback\","
                    + "\"endSessionRedirectUrl\":\"demo://logout\",\"authorizationScope\":\"openid profile\","
                    + "\"launchSheme\":\"demo\",\"https\":false,\"authorizationScene\":1}");
            // The endpoint URLs are added after parsing because they depend on the server, which
            // is known only at run time.
            options.put("authorizationEndpointUrl", server.url("/authorize"));
            options.put("authorizationTokenEndpointUrl", server.url("/token"));
            options.put("userInfoEndpointUri", server.url("/userinfo"));
            options.put("endSessionEndpoint", server.url("/logout"));
            Object[] uniResult = new Object[1];
            module.getAuthenticationIntent(options, data -> uniResult[0] = data);
            playWebView();
            waitUntil(() -> uniResult[0] != null);
            System.out.println("AuthnCenterUniSDK callback: " + uniResult[0]);
        }
    }

    /** The WebView's part: open the page it loads at the server and hand the redirect to its client. */
    private void playWebView() throws Exception {
        // getNextStartedActivity removes the intent it returns, so each playWebView call takes the
        // activity started by the latest getAuthenticationIntent.
        AuthnWebViewActivity activity = Robolectric.buildActivity(AuthnWebViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The WebView's load happens through main-looper work, so the URL is polled rather than
        // read at once.
        waitUntil(() -> shadowOf(activity.webView).getLastLoadedUrl() != null);
        String page = shadowOf(activity.webView).getLastLoadedUrl();
        System.out.println("WebView loads " + page);
        String redirect = IdentityServer.locationOf(page);
        System.out.println("server redirects to " + redirect);
        // This is the step a real WebView would take when the page navigates to the redirect; the
        // SDK's callback is reached from here.
        activity.webViewClient.shouldOverrideUrlLoading(activity.webView, redirect);
    }

    /**
     * Polls for up to 15000 ms, sleeping 10 ms between checks. It returns quietly when time runs
     * out, so the caller's next line sees whatever the condition last read, for example a
     * still-null result.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Running the queued main-looper tasks is what lets callbacks posted to the main
            // thread run under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
