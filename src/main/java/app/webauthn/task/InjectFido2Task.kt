/*
 * Forwards the message and request to handleInjectFido2, with no in-progress check.
 */
package app.webauthn.task

internal suspend fun AuthnSession.injectFido2(message: String, request: AuthnRequest) {
    handleInjectFido2(message, request)
}
