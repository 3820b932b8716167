/*
 * Runs the get flow only when no request is in progress; otherwise fails the request.
 */
package app.webauthn.task

internal suspend fun AuthnSession.getFlow(message: String, request: AuthnRequest, type: String) {
    if (!requestInProgress) {
        requestInProgress = true
        handleGetFlow(message, request)
    } else {
        failRequest(request, "request already in progress", type)
    }
}
