/*
 * Drives the WebAuthn bridge of the embedded login screen by acting as both the WebView and the
 * page. Robolectric shadows report every WebView feature as supported, capture the message
 * listener the activity registers, and record each request passed to Fido2Sdk before running it. A
 * Page object posts {type, request} messages to that listener with the relying-party origin and
 * collects the replies, each a JSON array of status, payload and type. The tests cover
 * registration and sign-in through both vendor plugins, one pending flow at a time, and the page
 * messages that report support, inject the script, open the system browser and end the login.
 */
package com.prirarix.authncenter;

import static com.prirarix.authncenter.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptExecutionException;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.WebViewOutcomeReceiver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.support.api.fido.fido2.Fido2Client;
import com.huawei.hms.support.api.fido.fido2.Fido2IntentCallback;
import com.huawei.hms.support.api.fido.fido2.Fido2RegistrationRequest;
import com.huawei.hms.support.api.fido.fido2.NativeFido2RegistrationOptions;
import com.huawei.hms.support.api.fido.fido2.PublicKeyCredentialCreationOptions;
import com.osec.fido2sdk.Fido2Callback;
import com.osec.fido2sdk.Fido2Request;
import com.osec.fido2sdk.Fido2Response;
import com.osec.fido2sdk.Fido2Sdk;
import com.osec.fido2sdk.parameter.Attachment;
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

import app.authn.plugin.Fido2Provider;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stubs.IdentityServer;

/** The WebView's part is played here: its listener support, the listener and the page's messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebAuthnBridgeTest.ListenerSupport.class, WebAuthnBridgeTest.ListenerRegistry.class,
        WebAuthnBridgeTest.OppoRequests.class}, instrumentedPackages = {"androidx.webkit", "com.osec.fido2sdk"})
public class WebAuthnBridgeTest extends TestSupport.WithServer {
    private static final String RP = "login.example.com";

    @Implements(WebViewFeature.class)
    public static class ListenerSupport {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            // Reporting every feature as supported lets the activity take the path that registers
            // a web message listener.
            return true;
        }
    }

    @Implements(WebViewCompat.class)
    public static class ListenerRegistry {
        /**
         * Static, so the last activity to register replaces earlier ones, and every post goes to
         * that latest listener.
         */
        static WebViewCompat.WebMessageListener listener;

        @Implementation
        public static void addWebMessageListener(WebView view, String name, Set<String> origins,
                                                 WebViewCompat.WebMessageListener messageListener) {
            // The name must match the interface the injected script refers to, which the last test
            // checks in the evaluated script.
            assertEquals("__webauthn_interface__", name);
            listener = messageListener;
        }
    }

    /** Keeps the last request that OPPO's SDK is given, then runs it. */
    @Implements(Fido2Sdk.class)
    public static class OppoRequests {
        /**
         * Static, and never cleared between tests; each test reads it only after its own request.
         */
        static Fido2Request last;
        @RealObject
        private Fido2Sdk sdk;

        @ForType(Fido2Sdk.class)
        interface Real {
            @Direct
            void execute(Activity activity, Fido2Request request, Fido2Callback<Fido2Response> callback);
        }

        @Implementation
        public void execute(Activity activity, Fido2Request request, Fido2Callback<Fido2Response> callback) {
            last = request;
            reflector(Real.class, sdk).execute(activity, request, callback);
        }
    }

    /** The page's end of the channel: keeps every reply. */
    static class Page extends JavaScriptReplyProxy {
        final List<JSONArray> replies = new ArrayList<>();

        @Override
        public void postMessage(String message) {
            // Each reply is parsed as a JSON array of status, payload and message type.
            replies.add(JSON.parseArray(message));
        }

        /**
         * Byte messages and script runs are ignored here.
         */
        @Override
        public void postMessage(byte[] message) {
        }

        @Override
        public void executeJavaScript(String script, WebViewOutcomeReceiver<String, JavaScriptExecutionException> callback) {
        }

        JSONArray post(AuthnWebViewActivity activity, String type, Object request) {
            // Counting the replies before posting lets post return the first reply caused by this
            // message, even while earlier replies are still in the list.
            int before = replies.size();
            JSONObject message = new JSONObject();
            message.put("type", type);
            message.put("request", request);
            ListenerRegistry.listener.onPostMessage(activity.webView, new WebMessageCompat(message.toJSONString()),
                    Uri.parse("https://" + RP), true, this);
            return await(() -> replies.size() > before ? replies.get(before) : null);
        }
    }

    // JUnit builds a new test object for each test, so each test has its own recorder.
    private final TestSupport.Recorder callback = new TestSupport.Recorder();

    private AuthnWebViewActivity open(String manufacturer) {
        // The manufacturer is set before the SDK and the activity are built, so it is already in
        // place when the activity is created.
        ShadowBuild.setManufacturer(manufacturer);
        sdk = TestSupport.configuredSdk(host, server, AuthnCenterInterface.AuthorizationScene.EmbeddedWebView);
        sdk.getAuthenticationIntent(host, callback);
        AuthnWebViewActivity activity = Robolectric.buildActivity(AuthnWebViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The bridge tests rely on the activity running the login in its inner WebView.
        assertTrue(activity.useInnerWebView);
        return activity;
    }

    private static String b64url(byte[] bytes) {
        // Url-safe, unpadded Base64: the same form the tests decode clientDataJSON and credential
        // ids from.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JSONObject createOptions(String challenge) {
        return JSON.parseObject("{\"rp\":{\"id\":\"" + RP + "\",\"name\":\"Login\"},"
                + "\"user\":{\"id\":\"" + b64url("alice".getBytes(StandardCharsets.UTF_8)) + "\",\"name\":\"alice\",\"displayName\":\"Alice\"},"
                + "\"challenge\":\"" + challenge + "\",\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}],"
                + "\"authenticatorSelection\":{\"authenticatorAttachment\":\"platform\",\"userVerification\":\"required\"},"
                + "\"attestation\":\"none\",\"extensions\":{},\"timeout\":60000}");
    }

    /** A get request naming the credential as the page's script sends an id: {"0":b0,"1":b1,…}. */
    private static JSONObject getOptions(String rpId, String challenge, String credentialId) {
        // The ordered JSONObject keeps the keys "0", "1", … in byte order, and & 0xff writes each
        // byte unsigned: the byte 0xfe becomes 254, matching the form jsonToBytes reads back.
        JSONObject id = new JSONObject(true);
        byte[] bytes = Base64.getUrlDecoder().decode(credentialId);
        for (int i = 0; i < bytes.length; i++) {
            id.put(String.valueOf(i), bytes[i] & 0xff);
        }
        return JSON.parseObject("{\"rpId\":\"" + rpId + "\",\"challenge\":\"" + challenge
                + "\",\"allowCredentials\":[{\"type\":\"public-key\",\"id\":" + id.toJSONString() + "}]}");
    }

    /** Checks a success reply and returns its credential, whose clientDataJSON carries the challenge. */
    private static JSONObject credential(JSONArray reply, String type, String challenge) {
        // A success reply holds "success" at index 0, the credential as a JSON string at 1 and the
        // message type at 2.
        assertEquals(reply.toJSONString(), "success", reply.getString(0));
        assertEquals(type, reply.getString(2));
        JSONObject credential = JSON.parseObject(reply.getString(1));
        // clientDataJSON is url-safe Base64 of a JSON object whose challenge must equal the one
        // sent and whose origin must be the message's origin.
        JSONObject clientData = JSON.parseObject(new String(Base64.getUrlDecoder().decode(
                credential.getJSONObject("response").getString("clientDataJSON")), StandardCharsets.UTF_8));
        assertEquals(challenge, clientData.getString("challenge"));
        assertEquals("https://" + RP, clientData.getString("origin"));
        return credential;
    }

    @Test
    public void oppoPluginRegistersAndSignsIn() {
        AuthnWebViewActivity activity = open("OPPO");
        Page page = new Page();
        JSONObject created = credential(page.post(activity, "create", createOptions("Y2hhbGxlbmdlLTE")), "create", "Y2hhbGxlbmdlLTE");
        assertNotNull(created.getJSONObject("response").getString("attestationObject"));
        // The options' "platform" attachment and 60000 ms timeout reach the Fido2Sdk request as
        // PLATFORM and 60000 / 1000 = 60.0 seconds.
        assertEquals(Attachment.PLATFORM, OppoRequests.last.authenticatorSelection.attachment);
        assertEquals(60.0, OppoRequests.last.timeoutSeconds, 0);

        // The rawId from registration names the credential to sign with, and the sign-in must
        // return the same id together with a signature.
        JSONObject signed = credential(page.post(activity, "get", getOptions(RP, "Y2hhbGxlbmdlLTI", created.getString("rawId"))),
                "get", "Y2hhbGxlbmdlLTI");
        assertEquals(created.getString("id"), signed.getString("id"));
        assertNotNull(signed.getJSONObject("response").getString("signature"));
        assertEquals(60.0, OppoRequests.last.timeoutSeconds, 0);

        // The same credential under another rpId is answered NOT_REGISTERED, still tagged with the
        // type get.
        JSONArray unknown = page.post(activity, "get", getOptions("other.example.com", "Y2hhbGxlbmdlLTM", created.getString("rawId")));
        assertEquals("NOT_REGISTERED", unknown.getString(0));
        assertEquals("get", unknown.getString(2));
    }

    @Test
    public void huaweiPluginAnswersThroughActivityResultsOneFlowAtATime() {
        AuthnWebViewActivity activity = open("HUAWEI");
        List<PublicKeyCredentialCreationOptions> optionsSeen = new ArrayList<>();
        ((Fido2Provider) activity.vendorHelper).client = new Fido2Client() {
            @Override
            public void getRegistrationIntent(Fido2RegistrationRequest request, NativeFido2RegistrationOptions nativeOptions,
                                              Fido2IntentCallback callback) {
                optionsSeen.add(request.options);
                super.getRegistrationIntent(request, nativeOptions, callback);
            }
        };
        Page page = new Page();
        JSONObject message = new JSONObject();
        message.put("type", "create");
        message.put("request", createOptions("Y2hhbGxlbmdlLTE"));
        // Posted directly instead of through page.post, because no reply comes until the activity
        // result arrives.
        ListenerRegistry.listener.onPostMessage(activity.webView, new WebMessageCompat(message.toJSONString()),
                Uri.parse("https://" + RP), true, page);
        ShadowActivity.IntentForResult screen = TestSupport.awaitStartedForResult(activity);
        // Request code 0 belongs to the registration screen; the sign-in screen below uses 1.
        assertEquals(0, screen.requestCode);

        // re-injecting the script keeps the pending create
        assertEquals("success", page.post(activity, "InjectFido2", new JSONObject()).getString(0));
        // A second create while the first is pending is refused, with the reason in the payload
        // slot.
        JSONArray busy = page.post(activity, "create", createOptions("Y2hhbGxlbmdlLTk"));
        assertEquals("request already in progress", busy.getString(1));
        // The started intent is fed back as the result data. The create's reply then lands at
        // index 2, after the inject and busy replies.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, screen.intent);
        JSONObject created = credential(page.replies.get(2), "create", "Y2hhbGxlbmdlLTE");

        JSONObject get = getOptions(RP, "Y2hhbGxlbmdlLTI", created.getString("rawId"));
        message.put("type", "get");
        message.put("request", get);
        ListenerRegistry.listener.onPostMessage(activity.webView, new WebMessageCompat(message.toJSONString()),
                Uri.parse("https://" + RP), true, page);
        ShadowActivity.IntentForResult getScreen = TestSupport.awaitStartedForResult(activity);
        assertEquals(1, getScreen.requestCode);
        shadowOf(activity).receiveResult(getScreen.intent, Activity.RESULT_OK, getScreen.intent);
        // Index 3 holds the sign-in reply, the only one added since the create's.
        credential(page.replies.get(3), "get", "Y2hhbGxlbmdlLTI");
        assertEquals(com.huawei.hms.support.api.fido.fido2.Attachment.PLATFORM, optionsSeen.get(0).authenticatorSelection.attachment);

        JSONObject noChallenge = createOptions("Y2hhbGxlbmdlLTE");
        noChallenge.remove("challenge");
        noChallenge.remove("rp");
        // Without a challenge and an rp, the create fails with DATA_ERR and is still tagged
        // create.
        JSONArray failed = page.post(activity, "create", noChallenge);
        assertEquals("DATA_ERR", failed.getString(0));
        assertEquals("create", failed.getString(2));

        // a request that can't be read goes to no authenticator
        JSONObject unknownVerification = createOptions("Y2hhbGxlbmdlLTE");
        unknownVerification.getJSONObject("authenticatorSelection").put("userVerification", "sometimes");
        assertEquals("NOT_SUPPORTED_ERR", page.post(activity, "create", unknownVerification).getString(1));
        // Two registration calls had been recorded before this request, and it adds none.
        assertEquals(2, optionsSeen.size());
    }

    @Test
    public void pageMessagesAnswerSupportInjectAndEndTheLogin() throws Exception {
        // Only the model is set, while the manufacturer is unknown, yet the page is still told
        // FIDO2 is supported.
        ShadowBuild.setModel("OPPO A57");
        AuthnWebViewActivity activity = open("unknown");
        Page page = new Page();
        JSONArray support = page.post(activity, "isWebViewSupportFido2", new JSONObject());
        assertEquals(true, support.getBoolean(1));
        assertEquals("isWebViewSupportFido2", support.getString(2));

        // InjectFido2 evaluates a script in the WebView that refers to the listener's interface
        // name.
        assertEquals("success", page.post(activity, "InjectFido2", new JSONObject()).getString(0));
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("__webauthn_interface__"));

        // The help URL travels as url-safe Base64 in request.url; the activity decodes it and
        // starts a VIEW intent for it.
        JSONObject help = JSON.parseObject("{\"type\":\"OpenSystemBrowser\",\"request\":{\"url\":\""
                + b64url("https://www.example.com/help".getBytes(StandardCharsets.UTF_8)) + "\"}}");
        // Posted directly because the test waits for the started activity, not for a reply.
        ListenerRegistry.listener.onPostMessage(activity.webView, new WebMessageCompat(help.toJSONString()),
                Uri.parse("https://" + RP), true, page);
        Intent browser = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/help", browser.getDataString());

        JSONObject failure = new JSONObject();
        // setAuthnFailure passes the code and errMessage to the host callback unchanged and closes
        // the screen.
        failure.put("code", -3);
        failure.put("errMessage", "account locked");
        assertEquals("success", page.post(activity, "setAuthnFailure", failure).getString(0));
        assertEquals(Long.valueOf(-3), callback.failureCode);
        assertEquals("account locked", callback.failureMessage);
        assertTrue(activity.isFinishing());

        // The second screen registers its own listener, so the posts below go to it.
        AuthnWebViewActivity second = open("OPPO");
        String url = await(() -> shadowOf(second.webView).getLastLoadedUrl());
        // The redirect is sent as setAuthnSuccess's url in url-safe Base64. The screen then
        // reports JSON with an access token to the host and finishes.
        String redirect = IdentityServer.locationOf(url);
        JSONObject success = new JSONObject();
        success.put("url", b64url(redirect.getBytes(StandardCharsets.UTF_8)));
        assertEquals("success", page.post(second, "setAuthnSuccess", success).getString(0));
        assertNotNull(JSON.parseObject(await(() -> callback.success)).getString("access_token"));
        assertTrue(second.isFinishing());

    }
}
