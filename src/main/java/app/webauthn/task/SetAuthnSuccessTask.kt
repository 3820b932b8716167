/*
 * Forwards the message and request to handleSetAuthnSuccess, with no in-progress check.
 */
package app.webauthn.task

internal suspend fun AuthnSession.setAuthnSuccess(message: String, request: AuthnRequest) {
    handleSetAuthnSuccess(message, request)
}
