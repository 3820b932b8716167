/*
 * Exercises the SDK's rules under Robolectric: configuration completeness, codecs, the error
 * table, building login URIs, choosing a browser, checking redirects and mapping token errors to
 * codes. Each test starts from singletons cleared in setUp, so the Configuration it edits is a
 * fresh instance. SDK objects built in a test share that instance, which is why a call on
 * AuthnCenterSDK can be checked through config's fields. The tests call package-visible fields and
 * methods directly and read the results back through the same singletons.
 */
package com.prirarix.authncenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.auth.AuthnManager;
import app.auth.Configuration;
import app.auth.TokenRequestManager;
import app.authn.plugin.Base64JsonCodec;
import app.authn.plugin.BrowserHelper;
import app.authn.plugin.ErrorCodeTable;

import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

import java.util.ArrayList;
import java.util.Arrays;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Context context;
    private Configuration config;

    @Before
    public void setUp() {
        // The reset must come before getInstance; otherwise a Configuration left by an earlier
        // test, with its fields already set, would be returned here.
        TestSupport.resetSdk();
        context = RuntimeEnvironment.getApplication();
        config = Configuration.getInstance(context);
    }

    @Test
    public void configurationChecks() {
        // Client id, auth URI, scope and native auth URI alone leave isComplete false; the login,
        // token and redirect URIs must also be set before it turns true.
        config.clientId = "c";
        config.setAuthUri("app://cb");
        config.scope = "openid";
        config.setNativeAuthUri("app://logout");
        assertFalse(config.isComplete());
        config.setLoginUri("https://id.example.com/login");
        config.setTokenUri("https://id.example.com/token");
        assertFalse(config.isComplete());
        config.setRedirectUri("https://id.example.com/userinfo");
        assertTrue(config.isComplete());
        // With the token URI cleared, a discovery URI keeps the configuration complete, so either
        // one can fill that place.
        config.tokenUri = null;
        config.setDiscoveryUri("https://id.example.com/.well-known/openid-configuration");
        assertTrue(config.isComplete());

        // hasEndpoints is true here through the discovery URI; with both token and discovery URIs
        // null it is false until a service URI is set.
        assertTrue(config.hasEndpoints());
        config.discoveryUri = null;
        assertFalse(config.hasEndpoints());
        config.setServiceUri("https://id.example.com/logout");
        assertTrue(config.hasEndpoints());

        // hasConfigChanged compares configHash with the "lastHash" string kept in prefs: a
        // differing hash counts as changed, a match does not, and a null hash counts as changed
        // even though "h1" is stored.
        config.configHash = "h1";
        assertTrue(config.hasConfigChanged());
        config.prefs.edit().putString("lastHash", "h1").commit();
        assertFalse(config.hasConfigChanged());
        config.configHash = null;
        assertTrue(config.hasConfigChanged());

        AuthnCenterSDK sdk = new AuthnCenterSDK(context);
        // An empty permissions string after a valid JSON list leaves the scopes from the earlier
        // call in place.
        sdk.setJsAPIPermissions("[\"https://id.example.com\"]");
        sdk.setJsAPIPermissions("");
        assertArrayEquals(new String[]{"https://id.example.com"}, config.scopes);

        ArrayList<String> origins = new ArrayList<>();
        // addOrigin keeps only scheme, host and port; the upper-case form of the same origin adds
        // no duplicate, and a string that is not a URL adds nothing.
        config.addOrigin("https://id.example.com:8443/login?x=1", origins);
        config.addOrigin("HTTPS://ID.example.com:8443/other", origins);
        config.addOrigin("not a url", origins);
        assertEquals(Arrays.asList("https://id.example.com:8443"), origins);
    }

    @Test
    public void codecsAndErrorTable() {
        // An empty string and a single character give null; the unpadded url-safe "-_8" gives the
        // two bytes asserted.
        assertNull(Base64JsonCodec.decodeBase64(""));
        assertNull(Base64JsonCodec.decodeBase64("A"));
        assertArrayEquals(new byte[]{(byte) 0xfb, (byte) 0xff}, Base64JsonCodec.decodeBase64("-_8"));
        // jsonToBytes reads the keys "0", "1" and "2" as byte positions, so 255 is stored as 0xff;
        // "4", after the gap at "3", is not part of the three-byte result. Text that is not JSON
        // gives null.
        assertArrayEquals(new byte[]{1, (byte) 0xff, 3}, Base64JsonCodec.jsonToBytes("{\"0\":1,\"1\":255,\"2\":3,\"4\":9}"));
        assertNull(Base64JsonCodec.jsonToBytes("not json"));

        // Codes are looked up per table name: 503 has an entry in the "oppo" table, while in
        // "huawei-fido2" it has none and gives "UNKONWN_ERR".
        assertEquals("USER_CANCEL", ErrorCodeTable.lookupErrorMessage("oppo", 503));
        assertEquals("NOT_ALLOWED_ERR", ErrorCodeTable.lookupErrorMessage("huawei-fido2", 35));
        assertEquals("UNKONWN_ERR", ErrorCodeTable.lookupErrorMessage("huawei-fido2", 503));
    }

    @Test
    public void browserHelperBuildsTheLoginUris() {
        // Without a login URI there is nothing to build, so null comes back.
        assertNull(BrowserHelper.getLoginUri(context));
        config.setLoginUri("https://id.example.com/login");
        config.setAuthUri("app://cb");
        config.setNativeAuthUri("app://logout");
        config.launchType = "app";
        // Every built URI ends in the same query, built from launchType, the host's package name
        // and the platform; the two inner URIs start from the auth URI and the native auth URI and
        // add inner_method 1 or 2.
        String common = "?launch=app&jumpfrom=" + context.getPackageName() + "&platform=android";
        assertEquals("https://id.example.com/login" + common, BrowserHelper.getLoginUri(context).toString());
        assertEquals("app://cb" + common + "&inner_method=1", BrowserHelper.getInnerLoginUri(context).toString());
        assertEquals("app://logout" + common + "&inner_method=2", BrowserHelper.getInnerAuthnUri(context).toString());
    }

    @Test
    public void selectBrowserPrefersTheConfiguredThenTheMakersThenTheListedBrowser() {
        // With no browser installed the choice is null.
        assertNull(BrowserHelper.selectBrowser(context));
        TestSupport.installBrowser("com.opera.browser", true);
        TestSupport.installBrowser("com.android.chrome", true);
        TestSupport.installBrowser("com.vivo.browser", true);
        TestSupport.installBrowser("org.example.plain", false);
        // Before any manufacturer is set, the chrome package is picked over the other browsers
        // that have a Custom Tabs service.
        assertEquals("com.android.chrome", BrowserHelper.selectBrowser(context).packageName);
        ShadowBuild.setManufacturer("vivo");
        // Once the manufacturer is set, the browser package that matches it becomes the choice.
        assertEquals("com.vivo.browser", BrowserHelper.selectBrowser(context).packageName);
        // The preferred package has no Custom Tabs service, so it is chosen only while
        // useCustomTab is false; with it true the choice falls back to the manufacturer's browser.
        config.preferredBrowser = "org.example.plain";
        config.useCustomTab = false;
        assertEquals("org.example.plain", BrowserHelper.selectBrowser(context).packageName);
        config.useCustomTab = true;
        assertEquals("com.vivo.browser", BrowserHelper.selectBrowser(context).packageName);
    }

    @Test
    public void responseIntentChecksErrorsAndState() throws Exception {
        AuthnWebViewActivity activity = Robolectric.buildActivity(AuthnWebViewActivity.class).create().get();
        // the activity's own initAppAuth clears authRequest on its executor: let it finish first
        activity.executor.submit(() -> { }).get();
        // Drains work the activity posted to the main looper while it was created, before the
        // request is set.
        shadowOf(Looper.getMainLooper()).idle();
        AuthorizationRequest request = new AuthorizationRequest.Builder(
                new AuthorizationServiceConfiguration(Uri.parse("https://id.example.com/authorize"), Uri.parse("https://id.example.com/token")),
                "c", "code", Uri.parse("app://cb")).setState("s1").build();
        // The stored request's state "s1" is what each redirect below is checked against.
        activity.authRequest.set(request);

        Intent ok = activity.buildAuthResponseIntent(Uri.parse("app://cb?code=x&state=s1"));
        assertEquals("x", AuthorizationResponse.fromIntent(ok).authorizationCode);
        // A redirect whose state is "s2" becomes a STATE_MISMATCH exception intent, even though it
        // carries a code.
        Intent mismatch = activity.buildAuthResponseIntent(Uri.parse("app://cb?code=x&state=s2"));
        assertEquals(AuthorizationException.AuthorizationRequestErrors.STATE_MISMATCH, AuthorizationException.fromIntent(mismatch));
        // The error parameter wins even though the state "other" matches nothing, so the error is
        // read before the state is compared.
        Intent denied = activity.buildAuthResponseIntent(Uri.parse("app://cb?error=access_denied&state=other"));
        assertEquals("access_denied", AuthorizationException.fromIntent(denied).error);
    }

    @Test
    public void tokenRequestManagerReportsItsErrorCodes() {
        AuthnManager manager = AuthnManager.getInstance(context);
        TestSupport.Recorder callback = new TestSupport.Recorder();
        manager.callback = callback;

        // Before init the manager has no context and reports no failure at all.
        TokenRequestManager.getInstance().exchangeToken(new Intent());
        assertNull("no context before init", callback.failureCode);
        TokenRequestManager.getInstance().init(context);
        // An intent carrying neither a response nor an exception is reported as needing
        // re-authentication.
        TokenRequestManager.getInstance().exchangeToken(new Intent());
        assertEquals(Long.valueOf(AuthnCenterInterface.AUTH_ERROR_INNER_REAUTH), callback.failureCode);

        // Each case initialises the manager again and then checks the code its input maps to: an
        // access-denied exception means the inner flow failed, and an invalid-grant token error
        // means the token request failed.
        TokenRequestManager.getInstance().init(context);
        TokenRequestManager.getInstance().exchangeToken(AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.toIntent());
        assertEquals(Long.valueOf(AuthnCenterInterface.AUTH_ERROR_INNER_FLOW_FAILED), callback.failureCode);

        TokenRequestManager.getInstance().init(context);
        TokenRequestManager.getInstance().handleCodeExchangeResponse(null, AuthorizationException.TokenRequestErrors.INVALID_GRANT);
        assertEquals(Long.valueOf(AuthnCenterInterface.AUTH_ERROR_REQUEST_TOKEN_ERROR), callback.failureCode);
    }
}
