/*
 * Runs the create flow only when no request is in progress; otherwise fails the request.
 */
package app.webauthn.task

internal suspend fun AuthnSession.createFlow(message: String, request: AuthnRequest, type: String) {
    if (!requestInProgress) {
        requestInProgress = true
        handleCreateFlow(message, request)
    } else {
        failRequest(request, "request already in progress", type)
    }
}
