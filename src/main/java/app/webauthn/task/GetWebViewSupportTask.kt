/*
 * Forwards the message and request to handleGetWebViewSupportFido2, with no in-progress check.
 */
package app.webauthn.task

internal suspend fun AuthnSession.getWebViewSupport(message: String, request: AuthnRequest) {
    handleGetWebViewSupportFido2(message, request)
}
