/*
 * Checks the SDK services around a login: listing installed browsers, stopping an authorization,
 * theme colours on each screen, and the uni-app module whose JSON-option methods drive the same
 * code. WithServer gives each test a reset SDK, a running local identity server and a host
 * activity. Module results come back through callbacks that write into a Page field, which the
 * tests then read directly or poll with await.
 */
package com.prirarix.authncenter;

import static com.prirarix.authncenter.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.AppCompatActivity;

import app.auth.TokenRequestManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;
import com.prirarix.authncenter.AuthnUI.LogoutActivity;
import com.prirarix.authncenter.AuthnUI.TokenActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.IdentityServer;

/** Browser list, stop, theme, and the uni-app module's front door to the same jobs. */
@RunWith(RobolectricTestRunner.class)
public class SdkServicesTest extends TestSupport.WithServer {

    @Test
    public void browserSelectorsListTheInstalledBrowsers() {
        // A single browser without Custom Tabs is enough to be listed, and each entry carries its
        // package under "packagename".
        TestSupport.installBrowser("org.example.browser");
        JSONArray browsers = JSONArray.parseArray(new AuthnCenterSDK(host).getBrowserSelectors(host));
        assertEquals(1, browsers.size());
        assertEquals("org.example.browser", browsers.getJSONObject(0).getString("packagename"));
    }

    @Test
    public void stopAuthorizationReleasesTheTokenRequestState() {
        // Starting an embedded login creates the token manager's executor. It is captured here
        // because stopAuthorization nulls the instance that holds it.
        sdk = TestSupport.configuredSdk(host, server, AuthnCenterInterface.AuthorizationScene.EmbeddedWebView);
        sdk.getAuthenticationIntent(host, new TestSupport.Recorder());
        ExecutorService executor = TokenRequestManager.getInstance().mExecutor;
        assertNotNull(executor);
        sdk.stopAuthorization(host);
        assertNull(TokenRequestManager.instance);
        assertTrue(executor.isShutdown());
    }

    /**
     * Reads the colour from the action bar container's private mBackground field by reflection, so
     * that background must be a ColorDrawable or the cast fails.
     */
    private static int actionBarColor(AppCompatActivity activity) {
        Object container = activity.findViewById(androidx.appcompat.R.id.action_bar_container);
        return ((ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor();
    }

    @Test
    public void everyScreenShowsTheThemeColours() {
        sdk = TestSupport.configuredSdk(host, server, AuthnCenterInterface.AuthorizationScene.EmbeddedWebView);
        // The colours are set once on the SDK, and every screen built afterwards must show them.
        sdk.setActionBarColor(0xFF112233);
        sdk.setStatusBarColor(0xFF445566);
        Intent intent = new Intent();
        for (Class<? extends AppCompatActivity> screen : new Class[]{AuthnWebViewActivity.class, TokenActivity.class, LogoutActivity.class}) {
            AppCompatActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // A supplier that is already true makes await idle the main looper once and return,
            // which lets work posted during setup run.
            await(() -> true);
            assertEquals(screen.getSimpleName(), 0xFF112233, actionBarColor(activity));
            assertEquals(screen.getSimpleName(), 0xFF445566, activity.getWindow().getStatusBarColor());
        }
    }

    /** The uni-app runtime's part: a module with its page instance, called with JSON options. */
    private static class Page {
        final AuthnCenterUniSDK module = new AuthnCenterUniSDK();
        /**
         * Volatile, so a result written on another thread is seen when await polls it from the
         * test thread.
         */
        volatile Object result;

        Page(Activity host) {
            module.mUniSDKInstance = new UniSDKInstance(host);
            module.initContext();
        }
    }

    @Test
    public void uniModuleRunsTheEmbeddedLoginWithJsonOptions() throws Exception {
        Page page = new Page(host);
        JSONObject options = new JSONObject();
        // The option keys, including the "launchSheme" spelling, carry the same values that
        // configuredSdk passes to the SDK setters; "https" false allows the server's http URLs.
        options.put("clientId", TestSupport.CLIENT_ID);
        options.put("redirectUrl", TestSupport.LAUNCH_SCHEME + "://callback");
        options.put("endSessionRedirectUrl", TestSupport.LAUNCH_SCHEME + "://logout");
        options.put("authorizationScope", "openid profile");
        options.put("authorizationEndpointUrl", server.url("/authorize"));
        options.put("authorizationTokenEndpointUrl", server.url("/token"));
        options.put("userInfoEndpointUri", server.url("/userinfo"));
        options.put("endSessionEndpoint", server.url("/logout"));
        options.put("launchSheme", TestSupport.LAUNCH_SCHEME);
        options.put("https", false);
        // Scene 1 makes the module start AuthnWebViewActivity from the host, and the next lines
        // build that activity from the started intent.
        options.put("authorizationScene", 1);
        page.module.getAuthenticationIntent(options, data -> page.result = data);

        AuthnWebViewActivity activity = Robolectric.buildActivity(AuthnWebViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // Waits for the first URL the WebView loads, then hands the URL from locationOf to the
        // WebView client as if the page had navigated there.
        String url = await(() -> shadowOf(activity.webView).getLastLoadedUrl());
        activity.webViewClient.shouldOverrideUrlLoading(activity.webView, IdentityServer.locationOf(url));
        // The callback reports code 0 and an access token once the token exchange ends.
        JSONObject result = (JSONObject) await(() -> page.result);
        assertEquals(0, result.getIntValue("code"));
        assertNotNull(result.getString("access_token"));

        // The assertion reads page.result straight after the call, so endSession's callback must
        // already have run. The earlier login result has no "ret" and would read as 0.
        page.module.endSession(new JSONObject(), data -> page.result = data);
        assertEquals(200, ((JSONObject) page.result).getIntValue("ret"));
    }

    @Test
    public void uniModuleListsBrowsersSetsTheThemeAndStops() {
        TestSupport.installBrowser("org.example.browser");
        Page page = new Page(host);
        // getBrowserSelectors answers before it returns, because the next line reads the result
        // without waiting.
        page.module.getBrowserSelectors(new JSONObject(), data -> page.result = data);
        assertEquals("org.example.browser", ((JSONArray) page.result).getJSONObject(0).getString("packagename"));

        JSONObject theme = new JSONObject();
        // setTheme takes the colours under "actionBarColor" and "stutasColor"; no callback is
        // passed.
        theme.put("actionBarColor", 0xFF112233);
        theme.put("stutasColor", 0xFF445566);
        page.module.setTheme(theme, null);
        AuthnWebViewActivity activity = Robolectric.buildActivity(AuthnWebViewActivity.class, new Intent()).setup().get();
        assertEquals(0xFF112233, actionBarColor(activity));
        assertEquals(0xFF445566, activity.getWindow().getStatusBarColor());

        // init creates the singleton, so stopAuthorization has an instance to clear.
        TokenRequestManager.getInstance().init(host);
        page.module.stopAuthorization(new JSONObject(), null);
        assertNull(TokenRequestManager.instance);
    }
}
