package app.webauthn.task

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import app.auth.AuthnManager
import app.auth.TokenRequestManager
import app.authn.plugin.AuthnPlugin
import app.authn.plugin.Base64JsonCodec
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The `__webauthn_interface__` web message listener of the login WebView: runs the page's
 * `{"type":…,"request":…}` messages as tasks on the main thread and answers each through its
 * AuthnRequest. Create and get go to the vendor plugin one at a time; the plugin answers the
 * pending one through register, auth or reportFailure.
 */
class AuthnSession(val activity: AuthnWebViewActivity) : WebViewCompat.WebMessageListener {
    /** Set while a create or get flow waits for the plugin. */
    var requestInProgress = false

    private var pending: AuthnRequest? = null
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy
    ) {
        val json = JSONObject(message.data ?: return)
        val type = json.optString("type")
        val options = json.optJSONObject("request")?.toString() ?: "{}"
        val request = AuthnRequest(replyProxy)
        scope.launch {
            when (type) {
                "create" -> createFlow(options, request, type)
                "get" -> getFlow(options, request, type)
                "isWebViewSupportFido2" -> getWebViewSupport(options, request)
                "InjectFido2" -> injectFido2(options, request)
                "setAuthnSuccess" -> setAuthnSuccess(options, request)
                "setAuthnFailure" -> setAuthnFailed(options, request)
                "OpenSystemBrowser" -> handleOpenSystemBrowser(options)
                else -> failRequest(request, "unknown message type", type)
            }
        }
    }

    /** The page that made a pending create or get is gone: the next page may start one. */
    fun onPageStarted() {
        pending = null
        requestInProgress = false
    }

    internal fun handleCreateFlow(message: String, request: AuthnRequest) =
        startFlow(request, "create") { it.startRegistration(message) }

    internal fun handleGetFlow(message: String, request: AuthnRequest) =
        startFlow(request, "get") { it.startAuthentication(message) }

    private fun startFlow(request: AuthnRequest, type: String, start: (AuthnPlugin) -> Boolean) {
        // pending first: a plugin may answer before start returns
        pending = request
        val plugin = activity.vendorHelper
        if (plugin == null || !plugin.isReady() || !start(plugin)) {
            failRequest(request, "NOT_SUPPORTED_ERR", type)
        }
    }

    /** The plugin's credential for the pending create. */
    fun register(json: String) = answer("success", json, "create")

    /** The plugin's assertion for the pending get. */
    fun auth(json: String) = answer("success", json, "get")

    /** The plugin's error name and the vendor's detail for the pending create or get. */
    fun reportFailure(type: String, error: String, detail: String) = answer(error, detail, type)

    fun failRequest(request: AuthnRequest, message: String, type: String) {
        if (request === pending) {
            answer("error", message, type)
        } else {
            request.reply("error", message, type)
        }
    }

    private fun answer(status: String, payload: String, type: String) {
        val request = pending ?: return
        pending = null
        requestInProgress = false
        request.reply(status, payload, type)
    }

    internal fun handleGetWebViewSupportFido2(message: String, request: AuthnRequest) {
        val plugin = activity.vendorHelper
        request.reply("success", plugin != null && plugin.isReady(), "isWebViewSupportFido2")
    }

    internal fun handleInjectFido2(message: String, request: AuthnRequest) {
        // the page stays: its pending create or get outlives the re-injection
        val kept = pending
        val inProgress = requestInProgress
        activity.webViewClient.onPageStarted(activity.webView, activity.webView.url, null)
        pending = kept
        requestInProgress = inProgress
        request.reply("success", "", "InjectFido2")
    }

    /** The page hands back the redirect of an inner login: `url` in unpadded URL-safe Base64. */
    internal fun handleSetAuthnSuccess(message: String, request: AuthnRequest) {
        val bytes = Base64JsonCodec.decodeBase64(JSONObject(message).optString("url"))
        if (bytes == null) {
            failRequest(request, "url is missing", "setAuthnSuccess")
            return
        }
        val responseIntent = activity.buildAuthResponseIntent(Uri.parse(String(bytes, Charsets.UTF_8)))
        TokenRequestManager.getInstance().exchangeToken(responseIntent)
        request.reply("success", "", "setAuthnSuccess")
        activity.finish()
    }

    /** The page opens `url`, in unpadded URL-safe Base64, in the system browser; it awaits no reply. */
    internal fun handleOpenSystemBrowser(message: String) {
        val bytes = Base64JsonCodec.decodeBase64(JSONObject(message).optString("url")) ?: return
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(String(bytes, Charsets.UTF_8))))
    }

    /** The page reports a failed login in the SDK's failure shape: `code` and `errMessage`. */
    internal fun handleSetAuthnFailed(message: String, request: AuthnRequest) {
        val json = JSONObject(message)
        AuthnManager.getInstance(activity).onAuthorizationFailure(json.optInt("code"), json.optString("errMessage"))
        request.reply("success", "", "setAuthnFailure")
        activity.finish()
    }
}
