/*
 * Runs the WebView side of an authentication page. On each page start it injects a script that
 * replaces navigator.credentials.get and create and publishes a window.rj object; both turn page
 * calls into JSON messages posted to a native __webauthn_interface__ and settle the returned
 * promises when replies come back. During navigation, tel: and mailto: links are handed to system
 * apps. A URL with the configured OAuth2 redirect scheme becomes a response intent for token
 * exchange, after which the activity closes. The public fields are assigned from outside:
 * pageListener and webView enable injection, activity backs all link handling, and schemeConfig
 * enables redirect detection.
 */
package app.auth.webview;

import app.auth.Configuration;
import app.auth.TokenRequestManager;
import app.webauthn.task.AuthnSession;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

import net.openid.appauth.internal.Logger;

/**
 * Extends WebViewClient so the WebView calls back here on page starts and navigations; all state
 * sits in public fields that start null, so a freshly built instance injects nothing and treats no
 * URL as a redirect until pageListener, webView and schemeConfig are assigned.
 */
public class AuthnWebViewClient extends WebViewClient {
    /**
     * Session notified at every page start; when it is null, onPageStarted neither notifies anyone
     * nor injects the script, even if webView is set.
     */
    public AuthnSession pageListener = null;
    /**
     * Context used for the permission check, starting the dial and mail intents, showing toasts,
     * supplying the log tag and building the OAuth2 response intent; the redirect branch also
     * finishes it after a successful hand-off.
     */
    public AuthnWebViewActivity activity = null;
    /**
     * Supplies launchType, used as the URL scheme that marks an OAuth2 redirect; while null, no
     * URL is treated as a redirect and only tel: and mailto: are intercepted.
     */
    public Configuration schemeConfig = null;
    /**
     * WebView that receives the injected script; injection goes to whatever this field holds, not
     * to the view argument passed to onPageStarted.
     */
    public WebView webView = null;
    /**
     * Holds the tel: URL whose dial was put off because CALL_PHONE was not yet granted, matching
     * the permission request sent with request code 1; this class only writes it, so finishing the
     * dial depends on the code that handles the permission result.
     */
    public String pendingTelUrl = null;

    /**
     * Re-injects the bridge every time a page starts, because a new document begins with fresh
     * JavaScript globals and the replaced navigator.credentials functions would be gone. Outgoing
     * messages are JSON strings {type, request}. Replies arrive as message events whose data
     * parses to an array [status, payload, type]: status 'success' resolves the waiting promise
     * with the payload, and any other status rejects it with a NotAllowedError DOMException whose
     * message is the payload. The script also swaps window.PublicKeyCredential for an empty
     * function whose isUserVerifyingPlatformAuthenticatorAvailable always resolves false.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon){
        // Keeps the base WebViewClient behaviour before the notification and injection run.
        super.onPageStarted(view, url, favicon);
        // Both the notification and the injection depend on pageListener, so without a session the
        // page keeps the WebView's own navigator.credentials.
        if (pageListener!= null) {
            // The session hears about the page start before any script is evaluated.
            pageListener.onPageStarted();

            // The script needs __webauthn_interface__ to already expose addEventListener and
            // postMessage, because its var declaration leaves an existing global untouched but
            // does not create one. With webView null the listener is still notified but no script
            // runs, and the evaluation result is ignored through the null callback.
            if (webView!=null){
                // The script keeps one resolve/reject pair per request kind, so a second call of
                // the same kind before its reply replaces the first pair and only the newest
                // promise can settle; each reply handler clears its pair before settling and
                // ignores a reply when none is pending. Requests without publicKey go to the saved
                // original functions. Binary fields travel as unpadded base64url: 16 bytes give
                // btoa 24 characters, '+' and '/' become '-' and '_', and '==' is stripped to
                // leave 22; decoding 22 characters gets m = 2 and pads back to 24.
                webView.evaluateJavascript("\n" +
                    "            // This is the JS that is injected into the web.\n"+
                    "// Modifying this will modify the communication between the phone app and the\n" +
                    "// web app.\n" +
                    "var __webauthn_interface__;\n" +
                    "var __webauthn_hooks__;\n" +
                    "var rj = {};\n" +
                    "(function (__webauthn_hooks__) {\n" +
                    "\n" +
                    "    //Adding event listener to the interface for replies by default\n" +
                    "    __webauthn_interface__.addEventListener('message', onReply);\n" +
                    "    // pendingResolveGet/Create is the thunk to resolve an outstanding get request.\n" +
                    "    var pendingResolveGet = null;\n" +
                    "    var pendingResolveCreate = null;\n" +
                    "    var pendingResolveSupport = null;\n" +
                    "    // pendingRejectGet/Create is the thunk to fail an outstanding request.\n" +
                    "    var pendingRejectGet = null;\n" +
                    "    var pendingRejectCreate = null;\n" +
                    "    var pendingRejectSupport = null;\n" +
                    "\n" +
                    "    var pendingResolveAuthSucess = null;\n" +
                    "    var pendingRejectAuthSucess = null;\n" +
                    "\n" +
                    "    var pendingResolveAuthFailed = null;\n" +
                    "    var pendingRejectAuthFailed = null;\n" +
                    "\n" +
                    "\n" +
                    "\n" +
                    "    // create overrides 'navigator.credentials.create' which proxies webauthn requests\n" +
                    "    // to the create embedder\n" +
                    "    function create(request) {\n" +
                    "        if (!(\"publicKey\" in request)) {\n" +
                    "            return __webauthn_hooks__.originalCreateFunction(request);\n" +
                    "        }\n" +
                    "        var ret = new Promise(function (resolve, reject) {\n" +
                    "            pendingResolveCreate = resolve;\n" +
                    "            pendingRejectCreate = reject;\n" +
                    "        });\n" +
                    "        var temppk = request.publicKey;\n" +
                    "        if (temppk.hasOwnProperty('challenge')) {\n" +
                    "            var str = CM_base64url_encode(temppk.challenge);\n" +
                    "            temppk.challenge = str;\n" +
                    "        }\n" +
                    "        if (temppk.hasOwnProperty('user') && temppk.user.hasOwnProperty('id')) {\n" +
                    "            var encodedString = CM_base64url_encode(temppk.user.id);\n" +
                    "            temppk.user.id = encodedString;\n" +
                    "        }\n" +
                    "        var jsonObj = {\"type\":\"create\", \"request\":temppk}\n" +
                    "\n" +
                    "        var json = JSON.stringify(jsonObj);\n" +
                    "        __webauthn_interface__.postMessage(json);\n" +
                    "        return ret;\n" +
                    "    }\n" +
                    "    __webauthn_hooks__.create = create;\n" +
                    "    // get overrides `navigator.credentials.get` and proxies any WebAuthn\n" +
                    "    // requests to the get embedder.\n" +
                    "    function get(request) {\n" +
                    "        if (!(\"publicKey\" in request)) {\n" +
                    "            return __webauthn_hooks__.originalGetFunction(request);\n" +
                    "        }\n" +
                    "        var ret = new Promise(function (resolve, reject) {\n" +
                    "            pendingResolveGet = resolve;\n" +
                    "            pendingRejectGet = reject;\n" +
                    "        });\n" +
                    "        var temppk = request.publicKey;\n" +
                    "        if (temppk.hasOwnProperty('challenge')) {\n" +
                    "            var str = CM_base64url_encode(temppk.challenge);\n" +
                    "            temppk.challenge = str;\n" +
                    "        }\n" +
                    "        var jsonObj = {\"type\":\"get\", \"request\":temppk}\n" +
                    "\n" +
                    "        var json = JSON.stringify(jsonObj);\n" +
                    "        __webauthn_interface__.postMessage(json);\n" +
                    "        return ret;\n" +
                    "    }\n" +
                    "    __webauthn_hooks__.get = get;\n" +
                    "    ////////////////////////////////////////////////////////\n" +
                    "    function setAuthnSuccess(request) {\n" +
                    "\n" +
                    "        console.log(\"in web setAuthnSuccess comming: \" );\n" +
                    "        var ret = new Promise(function (resolve, reject) {\n" +
                    "          pendingResolveAuthSucess = resolve;\n" +
                    "          pendingRejectAuthSucess = reject;\n" +
                    "        });\n" +
                    "\n" +
                    "\n" +
                    "        var jsonObj = {\"type\":\"setAuthnSuccess\", \"request\":{...request}}\n" +
                    "\n" +
                    "\n" +
                    "        var json = JSON.stringify(jsonObj);\n" +
                    "        __webauthn_interface__.postMessage(json);\n" +
                    "        return ret;\n" +
                    "    }\n" +
                    "    __webauthn_hooks__.setAuthnSuccess = setAuthnSuccess;\n" +
                    "\n" +
                    "    function onReplySetAuthnSuccess(reply) {\n" +
                    "        if (pendingResolveAuthSucess === null || pendingRejectAuthSucess === null) {\n" +
                    "            console.log(\"Reply failure: Resolve: \" + pendingResolveAuthSucess +\n" +
                    "            \" and reject: \" + pendingRejectAuthSucess);\n" +
                    "            return;\n" +
                    "        }\n" +
                    "\n" +
                    "        if (reply[0] != 'success') {\n" +
                    "            var reject = pendingRejectAuthSucess;\n" +
                    "            pendingResolveAuthSucess = null;\n" +
                    "            pendingRejectAuthSucess = null;\n" +
                    "            reject(new DOMException(reply[1], \"NotAllowedError\"));\n" +
                    "            return;\n" +
                    "        }\n" +
                    "       console.log( \"SetAuthnSuccess=\"+JSON.stringify(reply[1]));\n" +
                    "        var resolve = pendingResolveAuthSucess;\n" +
                    "        pendingResolveAuthSucess = null;\n" +
                    "        pendingRejectAuthSucess = null;\n" +
                    "        resolve(reply[1]);\n" +
                    "    }\n" +
                    "    __webauthn_hooks__.onReplySetAuthnSuccess = onReplySetAuthnSuccess;\n" +
                    "\n" +
                    "\n" +
                    "\n" +
                    "\t///////////////////////////////////////////////////////////\n" +
                    "\tfunction setAuthnFailure(request) {\n" +
                    "\n" +
                    "        console.log(\"in web setAuthnFailure comming: \" );\n" +
                    "        var ret = new Promise(function (resolve, reject) {\n" +
                    "            pendingResolveAuthFailed = resolve;\n" +
                    "            pendingRejectAuthFailed = reject;\n" +
                    "        });\n" +
                    "\n" +
                    "\n" +
                    "        var jsonObj = {\"type\":\"setAuthnFailure\", \"request\":{...request}}\n" +
                    "\n" +
                    "\n" +
                    "        var json = JSON.stringify(jsonObj);\n" +
                    "        __webauthn_interface__.postMessage(json);\n" +
                    "        return ret;\n" +
                    "    }\n" +
                    "    __webauthn_hooks__.setAuthnFailure = setAuthnFailure;\n" +
                    "\n" +
                    "    function onReplySetAuthnFailure(reply) {\n" +
                    "\n" +
                    "        if (pendingResolveAuthFailed === null || pendingRejectAuthFailed === null) {\n" +
                    "            console.log(\"Reply failure: Resolve: \" + pendingResolveAuthFailed +\n" +
                    "            \" and reject: \" + pendingRejectAuthFailed);\n" +
                    "            return;\n" +
                    "        }\n" +
                    "\n" +
                    "        if (reply[0] != 'success') {\n" +
                    "            var reject = pendingRejectAuthFailed;\n" +
                    "            pendingResolveAuthFailed = null;\n" +
                    "            pendingRejectAuthFailed = null;\n" +
                    "            reject(new DOMException(reply[1], \"NotAllowedError\"));\n" +
                    "            return;\n" +
                    "        }\n" +
                    "       console.log( \"setAuthnFailure=\"+JSON.stringify(reply[1]));\n" +
                    "        var resolve = pendingResolveAuthFailed;\n" +
                    "        pendingResolveAuthFailed = null;\n" +
                    "        pendingRejectAuthFailed = null;\n" +
                    "        resolve(reply[1]);\n" +
                    "    }\n" +
                    "    __webauthn_hooks__.onReplySetAuthnFailure = onReplySetAuthnFailure;\n" +
                    "    ///////////////////////////////////////////////////////////\n" +
                    "    function isWebViewSupportFido2(request) {\n" +
                    "        var ret = new Promise(function (resolve, reject) {\n" +
                    "\n" +
                    "          pendingResolveSupport = resolve;\n" +
                    "          pendingRejectSupport = reject;\n" +
                    "\n" +
                    "        });\n" +
                    "       var jsonObj = {\"type\":\"isWebViewSupportFido2\", \"request\":{}}\n" +
                    "        var json = JSON.stringify(jsonObj);\n" +
                    "        __webauthn_interface__.postMessage(json);\n" +
                    "        return ret;\n" +
                    "    }\n" +
                    "    __webauthn_hooks__.isWebViewSupportFido2=isWebViewSupportFido2;\n" +
                    "\n" +
                    "    function onReplyWebViewSupportFido2(reply) {\n" +
                    "        if (pendingResolveSupport === null || pendingRejectSupport === null) {\n" +
                    "            console.log(\"Reply failure: Resolve: \" + pendingResolveSupport +\n" +
                    "            \" and reject: \" + pendingRejectSupport);\n" +
                    "            return;\n" +
                    "        }\n" +
                    "       \n" +
                    "\n" +
                    "        if (reply[0] != 'success') {\n" +
                    "            var reject = pendingRejectSupport;\n" +
                    "            pendingResolveSupport = null;\n" +
                    "            pendingRejectSupport = null;\n" +
                    "            reject(new DOMException(reply[1], \"NotAllowedError\"));\n" +
                    "            return;\n" +
                    "        }\n" +
                    "\n" +
                    "       console.log( \"issupport=\"+JSON.stringify(reply[1]));\n" +
                    "        var resolve = pendingResolveSupport;\n" +
                    "        pendingResolveSupport = null;\n" +
                    "        pendingRejectSupport = null;\n" +
                    "        resolve(reply[1]);\n" +
                    "    }\n" +
                    "    __webauthn_hooks__.onReplyWebViewSupportFido2 = onReplyWebViewSupportFido2;\n" +
                    "    /////////////////////////////////////////////////////\n" +
                    "    function OpenSystemBrowser(request) {\n" +
                    "       var url\n" +
                    "        if (request.hasOwnProperty('url')) {\n" +
                    "            url = CM_base64url_encode(new TextEncoder().encode(request.url));\n" +
                    "        }\n" +
                    "\n" +
                    "        var jsonObj = {\"type\":\"OpenSystemBrowser\", \"request\":{\"url\":url}}\n" +
                    "\n" +
                    "        var json = JSON.stringify(jsonObj);\n" +
                    "        __webauthn_interface__.postMessage(json);\n" +
                    "        return Promise.resolve();\n" +
                    "    }\n" +
                    "    __webauthn_hooks__.OpenSystemBrowser = OpenSystemBrowser;\n" +
                    "    ////////////////////////////////////////\n" +
                    "    function InjectFido2(request) {\n" +
                    "       var ret = new Promise(function (resolve, reject) {\n" +
                    "            pendingResolveGet = resolve;\n" +
                    "            pendingRejectGet = reject;\n" +
                    "        });\n" +
                    "       var jsonObj = {\"type\":\"InjectFido2\", \"request\":{}}\n" +
                    "        var json = JSON.stringify(jsonObj);\n" +
                    "        __webauthn_interface__.postMessage(json);\n" +
                    "        return ret;\n" +
                    "    }\n" +
                    "    __webauthn_hooks__.InjectFido2 = InjectFido2;\n" +
                    "\n" +
                    "    function onReplyInjectFido2(reply) {\n" +
                    "        if (pendingResolveGet === null || pendingRejectGet === null) {\n" +
                    "            console.log(\"Reply failure: Resolve: \" + pendingResolveGet +\n" +
                    "            \" and reject: \" + pendingRejectGet);\n" +
                    "            return;\n" +
                    "        }\n" +
                    "\n" +
                    "        if (reply[0] != 'success') {\n" +
                    "            var reject = pendingRejectGet;\n" +
                    "            pendingResolveGet = null;\n" +
                    "            pendingRejectGet = null;\n" +
                    "            reject(new DOMException(reply[1], \"NotAllowedError\"));\n" +
                    "            return;\n" +
                    "        }\n" +
                    "        var resolve = pendingResolveGet;\n" +
                    "        pendingResolveGet = null;\n" +
                    "        pendingRejectGet = null;\n" +
                    "        resolve(reply[1]);\n" +
                    "    }\n" +
                    "    __webauthn_hooks__.onReplyInjectFido2 = onReplyInjectFido2;\n" +
                    "    ///////////////////////////////////////////\n" +
                    "\n" +
                    "    // The embedder gives replies back here, caught by the event listener.\n" +
                    "    function onReply(msg) {\n" +
                    "        console.log(\" native  call back js\")\n" +
                    "        var reply = JSON.parse(msg.data);\n" +
                    "        \n" +
                    "        var type = reply[2];\n" +
                    "        if(type === \"get\") {\n" +
                    "            onReplyGet(reply);\n" +
                    "        } else if (type === \"create\") {\n" +
                    "            onReplyCreate(reply);\n" +
                    "        } else if(type === \"setAuthnSuccess\")\n" +
                    "       {\n" +
                    "          onReplySetAuthnSuccess(reply)\n" +
                    "       }  \n" +
                    "\t   else if(type === \"setAuthnFailure\")\n" +
                    "       {\n" +
                    "          onReplySetAuthnFailure(reply)\n" +
                    "       }  \n" +
                    "       else if(type === \"isWebViewSupportFido2\")\n" +
                    "       {\n" +
                    "          onReplyWebViewSupportFido2(reply)\n" +
                    "       }\n" +
                    "       else if(type === \"InjectFido2\")\n" +
                    "       {\n" +
                    "          onReplyInjectFido2(reply)\n" +
                    "       }\n" +
                    "       else {\n" +
                    "            console.log(\"Incorrect response format for reply\");\n" +
                    "        }\n" +
                    "    }\n" +
                    "\n" +
                    "    // Resolves what is expected for get, called when the embedder is ready\n" +
                    "    function onReplyGet(reply) {\n" +
                    "        if (pendingResolveGet === null || pendingRejectGet === null) {\n" +
                    "            console.log(\"Reply failure: Resolve: \" + pendingResolveCreate +\n" +
                    "                    \" and reject: \" + pendingRejectCreate);\n" +
                    "            return;\n" +
                    "        }\n" +
                    "        if (reply[0] != 'success') {\n" +
                    "            var reject = pendingRejectGet;\n" +
                    "            pendingResolveGet = null;\n" +
                    "            pendingRejectGet = null;\n" +
                    "            reject(new DOMException(reply[1], \"NotAllowedError\"));\n" +
                    "            return;\n" +
                    "        }\n" +
                    "        var cred = credentialManagerDecode(reply[1]);\n" +
                    "        var resolve = pendingResolveGet;\n" +
                    "        pendingResolveGet = null;\n" +
                    "        pendingRejectGet = null;\n" +
                    "        resolve(cred);\n" +
                    "    }\n" +
                    "    __webauthn_hooks__.onReplyGet = onReplyGet;\n" +
                    "    // This a specific decoder for expected types contained in PublicKeyCredential json\n" +
                    "    function CM_base64url_decode(value) {\n" +
                    "        var m = value.length % 4;\n" +
                    "        return Uint8Array.from(atob(value.replace(/-/g, '+')\n" +
                    "            .replace(/_/g, '/')\n" +
                    "            .padEnd(value.length + (m === 0 ? 0 : 4 - m), '=')), function (c)\n" +
                    "            { return c.charCodeAt(0); }).buffer;\n" +
                    "    }\n" +
                    "    __webauthn_hooks__.CM_base64url_decode = CM_base64url_decode;\n" +
                    "    function CM_base64url_encode(buffer) {\n" +
                    "        return btoa(Array.from(new Uint8Array(buffer), function (b)\n" +
                    "        { return String.fromCharCode(b); }).join(''))\n" +
                    "            .replace(/\\+/g, '-')\n" +
                    "            .replace(/\\//g, '_')\n" +
                    "            .replace(/=+$/, '');\n" +
                    "    }\n" +
                    "    __webauthn_hooks__.CM_base64url_encode = CM_base64url_encode;\n" +
                    "    // Resolves what is expected for create, called when the embedder is ready\n" +
                    "    function onReplyCreate(reply) {\n" +
                    "        if (pendingResolveCreate === null || pendingRejectCreate === null) {\n" +
                    "            console.log(\"Reply failure: Resolve: \" + pendingResolveCreate +\n" +
                    "            \" and reject: \" + pendingRejectCreate);\n" +
                    "            return;\n" +
                    "        }\n" +
                    "\n" +
                    "        if (reply[0] != 'success') {\n" +
                    "            var reject = pendingRejectCreate;\n" +
                    "            pendingResolveCreate = null;\n" +
                    "            pendingRejectCreate = null;\n" +
                    "            reject(new DOMException(reply[1], \"NotAllowedError\"));\n" +
                    "            return;\n" +
                    "        }\n" +
                    "        var cred = credentialManagerDecode(reply[1]);\n" +
                    "        var resolve = pendingResolveCreate;\n" +
                    "        pendingResolveCreate = null;\n" +
                    "        pendingRejectCreate = null;\n" +
                    "        resolve(cred);\n" +
                    "    }\n" +
                    "    __webauthn_hooks__.onReplyCreate = onReplyCreate;\n" +
                    "    /**\n" +
                    "     * This decodes the output from the credential manager flow to parse back into URL format. Both\n" +
                    "     * get and create flows ultimately return a PublicKeyCredential object.\n" +
                    "     * @param json_result\n" +
                    "     */\n" +
                    "    function credentialManagerDecode(decoded_reply_string) {\n" +
                    "       var decoded_reply = JSON.parse(decoded_reply_string);\n" +
                    "        decoded_reply.rawId = CM_base64url_decode(decoded_reply.rawId);\n" +
                    "        decoded_reply.response.clientDataJSON = CM_base64url_decode(decoded_reply.response.clientDataJSON);\n" +
                    "        if (decoded_reply.response.hasOwnProperty('attestationObject')) {\n" +
                    "            decoded_reply.response.attestationObject = CM_base64url_decode(decoded_reply.response.attestationObject);\n" +
                    "        }\n" +
                    "        if (decoded_reply.response.hasOwnProperty('authenticatorData')) {\n" +
                    "            decoded_reply.response.authenticatorData = CM_base64url_decode(decoded_reply.response.authenticatorData);\n" +
                    "        }\n" +
                    "        if (decoded_reply.response.hasOwnProperty('signature')) {\n" +
                    "            decoded_reply.response.signature = CM_base64url_decode(decoded_reply.response.signature);\n" +
                    "        }\n" +
                    "        if (decoded_reply.response.hasOwnProperty('userHandle')) {\n" +
                    "            decoded_reply.response.userHandle = CM_base64url_decode(decoded_reply.response.userHandle);\n" +
                    "        }\n" +
                    "        decoded_reply.getClientExtensionResults = function getClientExtensionResults() { return {}; };\n" +
                    "        return decoded_reply;\n" +
                    "    }\n" +
                    "})(__webauthn_hooks__ || (__webauthn_hooks__ = {}));\n" +
                    "__webauthn_hooks__.originalGetFunction = navigator.credentials.get;\n" +
                    "__webauthn_hooks__.originalCreateFunction = navigator.credentials.create;\n" +
                    "navigator.credentials.get = __webauthn_hooks__.get;\n" +
                    "navigator.credentials.create = __webauthn_hooks__.create;\n" +
                    "rj.setAuthnSuccess=__webauthn_hooks__.setAuthnSuccess;\n" +
                    "rj.setAuthnFailure=__webauthn_hooks__.setAuthnFailure;\n" +
                    "rj.isWebViewSupportFido2=__webauthn_hooks__.isWebViewSupportFido2;\n" +
                    "rj.OpenSystemBrowser=__webauthn_hooks__.OpenSystemBrowser;\n" +
                    "rj.InjectFido2=__webauthn_hooks__.InjectFido2;\n" +
                    "// Some sites test that `typeof window.PublicKeyCredential` is\n" +
                    "// `function`.\n" +
                    "window.PublicKeyCredential = (function () { });\n" +
                    "window.PublicKeyCredential.isUserVerifyingPlatformAuthenticatorAvailable =\n" +
                    "    function () {\n" +
                    "        return Promise.resolve(false);\n" +
                    "    };\n" +
                    "\n" +
                    "\n" +
                    "    window.rj = rj\n" +
                    "        ", null);

            }
        }
    }

    /**
     * Intercepts navigation: returning true consumes the URL so the WebView does not load it, and
     * false lets the WebView load it normally. Checks run in order tel:, mailto:, then the
     * redirect scheme, so a launchType of "tel" or "mailto" could never reach the redirect branch.
     * startsWith is case-sensitive, so "TEL:" falls through to the later checks.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Phone links never load in the page; whether the dial happens now or is deferred, this
        // branch returns true.
        if (url.startsWith("tel:")) {
            // The dial goes ahead only when CALL_PHONE is already granted; otherwise the system
            // permission dialog is requested and the URL is kept for later.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                // 已授予权限，直接拨打电话
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                // startActivity throws ActivityNotFoundException when no app handles ACTION_DIAL
                // for this tel: URI; the catch turns that into a short toast instead of a crash.
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // The toast text, in Chinese, says the system has no phone app.
                    Toast.makeText(activity, "系统没有电话应用", Toast.LENGTH_SHORT).show();
                }
            } else {
                // 未授予权限，请求权限
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 1);
                // The permission result comes back asynchronously through the activity, so the
                // dial cannot finish inside this call and the URL has to be kept.
                pendingTelUrl = url; // 存储待处理的URL
            }

            // Logged on both the granted and the deferred path.
            Log.d("AuthnWebViewClient"," AuthnWebViewActivity tel scheme = "+url);
            return true;
        }
        // Mail links open whatever app handles ACTION_SENDTO for the mailto: URI; unlike the dial
        // path, no permission is checked.
        if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // The mailto: URI set as the intent data is what lets a mail app match this intent.
            intent.setData(Uri.parse(url)); // 如mailto:example@example.com
            // Same fallback as the dial path: a missing mail app produces a toast saying there is
            // no mail app, not an exception.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "系统没有邮件应用", Toast.LENGTH_SHORT).show();
            }
            // Returns true next so the WebView never tries to load the mailto: URL itself.
            Log.d("AuthnWebViewClient"," AuthnWebViewActivity mailto scheme = "+url);
            return true;
        }

        // Redirect detection needs schemeConfig; without it every remaining URL goes to the
        // WebView.
        if (schemeConfig != null) {
            String scheme = schemeConfig.launchType;
            // A null launchType becomes the prefix "null:" through string concatenation, so only
            // URLs starting with that text would match.
            if (url.startsWith(scheme + ":")) {
                // OAuth2 redirect back into the app: hand the response over and close the page
                try {
                    // The whole hand-off sits in one try, so a runtime failure while parsing,
                    // building the intent, exchanging or finishing is logged, and the URL is still
                    // consumed.
                    Uri data = Uri.parse(url);
                    if (data == null) {
                        // On this branch nothing is exchanged and the activity stays open.
                        Log.w(activity.logTag, "oauth2Success , message error" + url);
                    } else {
                        Log.i(activity.logTag, "oauth2Success data.toString() + " + data.toString());
                        // The activity turns the redirect URI into the intent the token exchange
                        // takes; a null result means no usable OAuth2 response was found in it.
                        Intent responseIntent = activity.buildAuthResponseIntent(data);
                        if (responseIntent == null) {
                            // Logged through AppAuth's internal Logger; the user stays on the web
                            // page because finish is skipped.
                            Logger.error("Failed to extract OAuth2 response from redirect");
                        } else {
                            Logger.debug(activity.logTag, "oauth2Success(String message)");
                            // The exchange goes through the single shared TokenRequestManager
                            // instance, and the activity finishes only after the intent has been
                            // handed over.
                            TokenRequestManager.getInstance().exchangeToken(responseIntent);
                            // Finishing only on this path means a failed extraction or a thrown
                            // exception leaves the user on the current page.
                            activity.finish();
                        }
                    }
                } catch (Exception e) {
                    // The catch-all covers every step above, including exchangeToken and finish;
                    // only the exception message is logged, not the stack trace.
                    Log.e(activity.logTag, "oauth2SuccessScheme err=" + e.getMessage());
                }
                // The URL is consumed even on failure, so the WebView never tries to load the
                // custom-scheme URL itself.
                return true;
            }
        }
        // Everything else, such as http and https pages, loads in the WebView as usual.
        return false;
    }
}
