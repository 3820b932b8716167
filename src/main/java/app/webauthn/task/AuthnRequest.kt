package app.webauthn.task

import androidx.webkit.JavaScriptReplyProxy
import org.json.JSONArray

/**
 * One message from the page: replies go back through the page's reply proxy as the JSON array
 * `[status, payload, type]` that the injected script's onReply reads.
 */
class AuthnRequest(private val replyProxy: JavaScriptReplyProxy) {
    fun reply(status: String, payload: Any, type: String) {
        replyProxy.postMessage(JSONArray().put(status).put(payload).put(type).toString())
    }
}
