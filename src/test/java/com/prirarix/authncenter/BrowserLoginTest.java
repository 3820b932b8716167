/*
 * Tests the browser scene end to end under Robolectric against IdentityServer, with a browser
 * package registered so that AppAuth has one to choose. startLogin, browse and
 * signInUpToTokenActivity play each hop in turn. The SDK starts LoginActivity, which starts
 * AppAuth's AuthorizationManagementActivity for result; the test feeds that activity the server's
 * redirect and passes its result back, and LoginActivity then starts TokenActivity. The tests
 * check that the code is exchanged only once, that a cancel or leaving reports a failure code, and
 * that endSession drops the tokens and reports the logout outcome in both scenes.
 */
package com.prirarix.authncenter;

import static com.prirarix.authncenter.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import app.auth.AuthStateManager;

import com.alibaba.fastjson.JSON;
import com.prirarix.authncenter.AuthnUI.LoginActivity;
import com.prirarix.authncenter.AuthnUI.LogoutActivity;
import com.prirarix.authncenter.AuthnUI.TokenActivity;

import net.openid.appauth.AuthorizationManagementActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.IdentityServer;

/**
 * host and server are not declared here; they come from TestSupport.WithServer.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserLoginTest extends TestSupport.WithServer {
    private AuthnCenterSDK sdk;

    @Before
    public void setUp() {
        // The browser is registered before the SDK is configured and the login is started.
        TestSupport.installBrowser("org.example.browser");
        sdk = TestSupport.configuredSdk(host, server, AuthnCenterInterface.AuthorizationScene.BROWSER);
    }

    /** Starts the login and returns LoginActivity with the AppAuth intent it launched. */
    private LoginActivity startLogin(TestSupport.Recorder callback) {
        sdk.getAuthenticationIntent(host, callback);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    /** Plays the browser: AppAuth's activity opens the page, the server redirects, AppAuth answers. */
    private Intent browse(ShadowActivity.IntentForResult auth) throws Exception {
        // AppAuth wraps the browser intent in the "authIntent" extra, and its data is the
        // authorization URL the browser would open.
        Intent browserIntent = auth.intent.getParcelableExtra("authIntent");
        String url = browserIntent.getDataString();
        // The login URI starts with the launch scheme as its first query parameter, followed by
        // the PKCE challenge method that LoginActivity set.
        assertTrue(url, url.startsWith(server.url("/authorize?launch=" + TestSupport.LAUNCH_SCHEME)));
        assertTrue(url, url.contains("code_challenge_method=SHA256"));
        ActivityController<AuthorizationManagementActivity> appAuth =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, auth.intent).setup();
        Uri redirect = Uri.parse(IdentityServer.locationOf(url));
        // Pausing, delivering the response-handling intent and resuming copies how the browser's
        // redirect returns to AppAuth; on resume AppAuth sets RESULT_OK with the response.
        appAuth.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(host, redirect)).resume();
        assertEquals(Activity.RESULT_OK, shadowOf(appAuth.get()).getResultCode());
        return shadowOf(appAuth.get()).getResultIntent();
    }

    /** Signs in in the browser up to the TokenActivity that LoginActivity starts with the response. */
    private Intent signInUpToTokenActivity(TestSupport.Recorder callback) throws Exception {
        LoginActivity login = startLogin(callback);
        // The authorization intent is started from LoginActivity's worker thread, so the test has
        // to wait for it.
        ShadowActivity.IntentForResult auth = TestSupport.awaitStartedForResult(login);
        // This reaches LoginActivity.onActivityResult with its RC_AUTH request code.
        shadowOf(login).receiveResult(auth.intent, Activity.RESULT_OK, browse(auth));
        Intent tokenIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(TokenActivity.class.getName(), tokenIntent.getComponent().getClassName());
        return tokenIntent;
    }

    @Test
    public void browserLoginExchangesTheCodeInTokenActivity() throws Exception {
        TestSupport.Recorder callback = new TestSupport.Recorder();
        Intent tokenIntent = signInUpToTokenActivity(callback);
        List<Runnable> exchanges = new ArrayList<>();
        // AsyncTask work, which includes AppAuth's token request, is collected into the list
        // instead of run, so the test can count exchanges.
        ShadowPausedAsyncTask.overrideExecutor(exchanges::add);
        ActivityController<TokenActivity> token = Robolectric.buildActivity(TokenActivity.class, tokenIntent).setup();
        // leaving for a while or turning the phone sends the single-use code no second time
        Configuration turned = new Configuration(token.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Stopping, restarting and then rotating would each be a chance to send the code again;
        // exactly one queued exchange proves none of them did.
        token.stop().start().configurationChange(turned);
        assertEquals(1, exchanges.size());
        // Only running the queued exchange lets the token response reach the callback.
        exchanges.get(0).run();
        assertNotNull(JSON.parseObject(await(() -> callback.success)).getString("access_token"));
        assertTrue(token.get().isFinishing());

        // recreated from a saved state that holds no user info
        assertTrue(Robolectric.buildActivity(TokenActivity.class, tokenIntent).setup(new Bundle()).get().isFinishing());
    }

    @Test
    public void cancelInTheBrowserOrLeavingTokenActivityReportFailures() throws Exception {
        TestSupport.Recorder cancelled = new TestSupport.Recorder();
        LoginActivity login = startLogin(cancelled);
        ShadowActivity.IntentForResult auth = TestSupport.awaitStartedForResult(login);
        shadowOf(login).receiveResult(auth.intent, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED makes LoginActivity report AUTH_ERROR_USERCANCEL, which arrives here as
        // -2.
        assertEquals(Long.valueOf(-2), cancelled.failureCode);

        TestSupport.Recorder left = new TestSupport.Recorder();
        Intent tokenIntent = signInUpToTokenActivity(left);
        // the exchange is held back: the user leaves before the token endpoint answers
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        TokenActivity token = Robolectric.buildActivity(TokenActivity.class, tokenIntent).setup().get();
        token.onBackPressed();
        // Leaving TokenActivity before the exchange reports -4, a different code from the browser
        // cancel above.
        assertEquals(Long.valueOf(-4), left.failureCode);
    }

    @Test
    public void endSessionDropsTheTokensAndReportsTheLogoutResult() throws Exception {
        TestSupport.Recorder login = new TestSupport.Recorder();
        Robolectric.buildActivity(TokenActivity.class, signInUpToTokenActivity(login)).setup();
        // The login must finish and store its tokens before endSession can be checked to drop
        // them.
        await(() -> login.success);

        // endSession runs twice on the same signed-in state, once with each result the logout
        // browser can return.
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            TestSupport.Recorder ended = new TestSupport.Recorder();
            sdk.endSession(host, ended);
            // The tokens are dropped as soon as endSession is called, before the logout page has
            // answered.
            assertFalse(AuthStateManager.getInstance(host).getCurrent().isAuthorized());
            LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
            ShadowActivity.IntentForResult intent = TestSupport.awaitStartedForResult(logout);
            Intent browserIntent = intent.intent.getParcelableExtra("authIntent");
            assertTrue(browserIntent.getDataString().startsWith(server.url("/logout?service=")));
            assertEquals(TestSupport.CLIENT_ID, browserIntent.getData().getQueryParameter("client_id"));
            shadowOf(logout).receiveResult(intent.intent, resultCode, null);
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK gives success JSON with code 200, while RESULT_CANCELED gives failure
                // 100 with "end session error".
                assertEquals(200, JSON.parseObject(ended.success).getIntValue("code"));
            } else {
                assertEquals(Long.valueOf(100), ended.failureCode);
                assertEquals("end session error", ended.failureMessage);
            }
        }

        // In the embedded scene endSession answers without any logout activity being played, with
        // ret 200 in its success JSON.
        sdk.setAuthorizationScene(AuthnCenterInterface.AuthorizationScene.EmbeddedWebView);
        TestSupport.Recorder embedded = new TestSupport.Recorder();
        sdk.endSession(host, embedded);
        assertEquals(200, JSON.parseObject(embedded.success).getIntValue("ret"));
    }
}
