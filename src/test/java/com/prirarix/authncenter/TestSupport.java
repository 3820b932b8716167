/*
 * Provides the shared test setup: clearing the SDK singletons, a host activity, an SDK configured
 * against the local identity server, and helpers that install browsers and wait for background
 * work. WithServer's @Before runs resetSdk, starts the server and builds the host in that order,
 * and its @After closes the server. await drives the main looper in a polling loop, and
 * awaitStartedForResult builds on it to pick out activities started for a result.
 */
package com.prirarix.authncenter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;

import app.auth.AuthStateManager;
import app.auth.AuthnManager;
import app.auth.Configuration;
import app.auth.TokenRequestManager;

import java.lang.ref.WeakReference;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.IdentityServer;

/** What the tests share: a fresh SDK state, the host's part and waiting for background work. */
public final class TestSupport {
    /**
     * One scheme serves the login redirect, the logout redirect and the launch scheme given to the
     * SDK.
     */
    public static final String LAUNCH_SCHEME = "authncenter";
    public static final String CLIENT_ID = "demo-client";

    /** Records what the SDK reports to a host app. */
    public static class Recorder implements AuthnCenterCallback {
        /**
         * Volatile, so values set on another thread are seen by code that polls them. Each report
         * overwrites the previous value.
         */
        public volatile String success;
        public volatile Long failureCode;
        public volatile String failureMessage;

        @Override
        public void onSuccess(String accessToken) {
            success = accessToken;
        }

        @Override
        public void onFailure(long errorCode, CharSequence msg) {
            failureCode = errorCode;
            // String.valueOf turns a null message into the text "null" instead of failing.
            failureMessage = String.valueOf(msg);
        }
    }

    /** A fresh SDK, the identity server stand-in and a host activity for each test. */
    public abstract static class WithServer {
        protected IdentityServer server;
        protected Activity host;
        /** The host keeps its SDK object: the SDK's singletons are weakly held. */
        protected AuthnCenterSDK sdk;

        @Before
        public void startServer() throws Exception {
            // The reset comes first, so the host and any SDK object the test builds see fresh
            // singletons.
            resetSdk();
            server = IdentityServer.start();
            host = host();
        }

        @After
        public void stopServer() {
            server.close();
        }
    }

    private TestSupport() {
    }

    /** Forgets the SDK's singletons: each test is a fresh process. */
    public static void resetSdk() {
        // The empty weak references make the next getInstance of each class build a new instance,
        // as if the process had just started.
        TokenRequestManager.destroy();
        Configuration.instance = new WeakReference<>(null);
        AuthnManager.instance = new WeakReference<>(null);
        AuthStateManager.instance = new WeakReference<>(null);
    }

    public static Activity host() {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A complete configuration for the identity server stand-in, over http. */
    public static AuthnCenterSDK configuredSdk(Activity host, IdentityServer server,
                                               AuthnCenterInterface.AuthorizationScene scene) {
        AuthnCenterSDK sdk = new AuthnCenterSDK(host);
        sdk.setClientId(CLIENT_ID);
        sdk.setRedirectUri(LAUNCH_SCHEME + "://callback");
        sdk.setEndSessionRedirectUri(LAUNCH_SCHEME + "://logout");
        sdk.setAuthorizationScope("openid profile");
        sdk.setAuthorizationEndpointUri(server.url("/authorize"));
        sdk.setAuthorizationTokenEndpointUri(server.url("/token"));
        sdk.setUserInfoEndpointUri(server.url("/userinfo"));
        sdk.setEndSessionEndpoint(server.url("/logout"));
        sdk.setLaunchScheme(LAUNCH_SCHEME);
        // The server's URLs are plain http, so the https requirement is switched off.
        sdk.setHttpsRequired(false);
        sdk.setAuthorizationScene(scene);
        return sdk;
    }

    /** Runs the main looper until value gives something other than null or false. */
    public static <T> T await(Supplier<T> value) {
        // Gives up after 15 seconds; fail throws an AssertionError, which also ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before each check lets work posted to the main thread run first.
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            // Any non-null value other than Boolean FALSE is returned; for example, await(() ->
            // true) returns TRUE after a single idle.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // The 10 ms pause gives background threads time to post their results before the
                // next check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that activity starts for a result (plain starts are passed over). */
    public static ShadowActivity.IntentForResult awaitStartedForResult(Activity activity) {
        return await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // Activity.startActivity goes through startActivityForResult with request code -1, so
            // plain starts sit in the same list. Each call removes the entry it reads, so skipped
            // starts can't be read later.
            while (started != null && started.requestCode < 0) {
                started = shadowOf(activity).getNextStartedActivityForResult();
            }
            return started;
        });
    }

    /** A browser that handles http and https links (without Custom Tabs). */
    public static void installBrowser(String packageName) {
        installBrowser(packageName, false);
    }

    public static void installBrowser(String packageName, boolean customTabs) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A version name and one signature are filled in, so code that reads this PackageInfo
        // finds values there.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.signatures = new Signature[]{new Signature("0102")};
        pm.installPackage(info);
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(activity);
        // The activity answers browsable VIEW intents for http and https in the default category,
        // so queries for apps that open web links find it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(activity, filter);
        // The androidx browser library detects Custom Tabs support through a service that handles
        // this connection action.
        if (customTabs) {
            ComponentName service = new ComponentName(packageName, packageName + ".CustomTabs");
            pm.addServiceIfNotPresent(service);
            pm.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        }
    }
}
