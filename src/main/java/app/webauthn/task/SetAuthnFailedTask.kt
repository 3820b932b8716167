/*
 * Forwards the message and request to handleSetAuthnFailed, with no in-progress check.
 */
package app.webauthn.task

internal suspend fun AuthnSession.setAuthnFailed(message: String, request: AuthnRequest) {
    handleSetAuthnFailed(message, request)
}
