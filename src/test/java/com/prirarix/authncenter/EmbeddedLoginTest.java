/*
 * Tests the embedded WebView scene against IdentityServer. start configures a fresh SDK, asks for
 * authentication and builds the AuthnWebViewActivity that the host started; login plays the page
 * by handing the server's redirect for the loaded URL to the activity's WebView client. The tests
 * cover the token result, endpoints taken from a discovery document, failure codes for back and
 * for an incomplete configuration, stored tokens answering until the scope changes, and tel and
 * mailto links.
 */
package com.prirarix.authncenter;

import static com.prirarix.authncenter.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.auth.AuthStateManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.IdentityServer;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedLoginTest extends TestSupport.WithServer {

    private AuthnWebViewActivity start(TestSupport.Recorder callback) {
        return start(callback, "openid profile");
    }

    private AuthnWebViewActivity start(TestSupport.Recorder callback, String scope) {
        // A fresh SDK for each start lets a test change the scope; it replaces the sdk field that
        // the superclass declares.
        sdk = TestSupport.configuredSdk(host, server, AuthnCenterInterface.AuthorizationScene.EmbeddedWebView);
        sdk.setAuthorizationScope(scope);
        sdk.getAuthenticationIntent(host, callback);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AuthnWebViewActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AuthnWebViewActivity.class, started).setup().get();
    }

    /** Plays the WebView: follows the loaded page to the server and hands its redirect to the client. */
    private void login(AuthnWebViewActivity activity) throws Exception {
        // The WebView loads its page through looper work, so the URL is awaited. A true return
        // shows that the client took over the redirect instead of letting the WebView load it.
        String url = await(() -> shadowOf(activity.webView).getLastLoadedUrl());
        String redirect = IdentityServer.locationOf(url);
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(activity.webView, redirect));
    }

    @Test
    public void embeddedLoginEndsInOnSuccessWithTheServersTokens() throws Exception {
        TestSupport.Recorder callback = new TestSupport.Recorder();
        AuthnWebViewActivity activity = start(callback);
        login(activity);
        JSONObject result = JSON.parseObject(await(() -> callback.success));
        assertEquals(0, result.getIntValue("code"));
        assertNotNull(result.getString("access_token"));
        assertNotNull(result.getString("id_token"));
        // expires_in comes back as an absolute time in milliseconds. For example, an EXPIRES_IN of
        // 3600 should give about now + 3600000, allowing 60000 ms of drift.
        assertEquals(IdentityServer.EXPIRES_IN * 1000, result.getLongValue("expires_in") - System.currentTimeMillis(), 60000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void discoveredEndpointsAreLoadedAndUsed() throws Exception {
        TestSupport.Recorder callback = new TestSupport.Recorder();
        sdk = TestSupport.configuredSdk(host, server, AuthnCenterInterface.AuthorizationScene.EmbeddedWebView);
        // The configured authorization endpoint points at /unused, so a page loaded at /authorize
        // proves the discovered endpoint took its place.
        sdk.setAuthorizationEndpointUri(server.url("/unused"));
        sdk.setDiscoveryUri(server.url("/.well-known/openid-configuration"));
        sdk.getAuthenticationIntent(host, callback);
        AuthnWebViewActivity activity = Robolectric.buildActivity(AuthnWebViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertTrue(await(() -> shadowOf(activity.webView).getLastLoadedUrl()).startsWith(server.url("/authorize?")));
        login(activity);
        assertNotNull(JSON.parseObject(await(() -> callback.success)).getString("id_token"));
    }

    @Test
    public void backKeyAndIncompleteConfigurationReportFailures() {
        TestSupport.Recorder callback = new TestSupport.Recorder();
        start(callback).onBackPressed();
        // The back key in the WebView activity reports -2, the same code as a browser cancel.
        assertEquals(Long.valueOf(-2), callback.failureCode);

        sdk = new AuthnCenterSDK(host);
        // Without a client id the SDK fails at once with 100 and "start authorization failed", and
        // starts no activity.
        sdk.setClientId(null);
        TestSupport.Recorder incomplete = new TestSupport.Recorder();
        sdk.getAuthenticationIntent(host, incomplete);
        assertEquals(Long.valueOf(100), incomplete.failureCode);
        assertEquals("start authorization failed", incomplete.failureMessage);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void storedTokensAnswerAtOnceUntilTheConfigurationChanges() throws Exception {
        TestSupport.Recorder first = new TestSupport.Recorder();
        login(start(first));
        String token = JSON.parseObject(await(() -> first.success)).getString("access_token");

        TestSupport.Recorder again = new TestSupport.Recorder();
        AuthnWebViewActivity second = start(again);
        // The same configuration is answered from the stored tokens: the activity finishes at once
        // and the callback has already run, so no await is needed.
        assertTrue(second.isFinishing());
        assertEquals(token, JSON.parseObject(again.success).getString("access_token"));

        TestSupport.Recorder changed = new TestSupport.Recorder();
        // A different scope gives a login that waits in the WebView, with no answer yet, and the
        // stored state no longer counts as authorized.
        AuthnWebViewActivity third = start(changed, "openid email");
        assertFalse(third.isFinishing());
        assertNull(changed.success);
        assertFalse(AuthStateManager.getInstance(host).getCurrent().isAuthorized());
    }

    @Test
    public void telAndMailtoLinksOpenTheDialerOrAMailApp() {
        AuthnWebViewActivity activity = start(new TestSupport.Recorder());
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(activity.webView, "tel:10086"));
        // A tel link first asks for CALL_PHONE; the dial intent starts only after the grant comes
        // back through onRequestPermissionsResult with request code 1.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // A mailto link needs no permission and goes straight to an ACTION_SENDTO intent.
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(activity.webView, "mailto:help@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());

        // a device without a mail app
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(activity.webView, "mailto:help@example.com"));
        assertEquals("系统没有邮件应用", ShadowToast.getTextOfLatestToast());
    }
}
