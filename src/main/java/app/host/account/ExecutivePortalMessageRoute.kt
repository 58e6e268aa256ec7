/*
 * Handles a request to send a message to one executive of a tenant. The route checks the path ids,
 * then the workspace headers, then the body, and only then resolves a hosted-account caller. Each
 * failed step ends the route before the coordinator is called. The coordinator's result is sent
 * back either as the response body or as a control-plane failure.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Validates the tenant, executive and message, then sends the message to the
 * executive portal through the coordinator.
 */
internal suspend fun RoutingContext.ExecutivePortalMessageRoute(
    coordinator: AccountAuthCoordinator,
) {
    val tenantId = call.parameters["id"]?.trim()
    // The executive id is trimmed and lowercased, so " ABC " reaches the coordinator as "abc". The
    // tenant id keeps its case.
    val executiveId = call.parameters["executiveId"]?.trim()?.lowercase()
    if (tenantId.isNullOrBlank() || executiveId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "tenant id and executive id are required",
            )
        )
        return
    }
    // A true result from the header check ends the route here.
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) return

    val request = receiveExecutiveMessageRequest(call) ?: return
    val messageText = request.message.trim()
    // Length is checked after trimming, so a body of only spaces counts as empty. A 4000-character
    // text passes, while 4001 characters fail.
    if (messageText.isEmpty() || messageText.length > 4000) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "message must be between 1 and 4000 characters",
            )
        )
        return
    }

    // A session is resolved only for hosted-account bearer calls, and a null resolution ends the
    // route. Other callers pass a null session.
    val hostedAccountSession = if (usesHostedAccountBearer(call, coordinator)) {
        resolveHostedAccountCaller(call) ?: return
    } else {
        null
    }
    val forwardedAuthorization = call.request.headers[HttpHeaders.Authorization]?.trim()
    when (
        val result = coordinator.sendExecutivePortalMessage(
            tenantId = tenantId,
            executiveId = executiveId,
            messageText = messageText,
            authenticatedHostedAccountSession = hostedAccountSession,
            forwardedHostedAccountAuthorization = forwardedAuthorization,
            invocationKey = request.invocationKey,
            schemaVersion = request.schemaVersion,
        )
    ) {
        is AccountAuthControlPlaneResult.Success -> call.respond(result.value)
        is AccountAuthControlPlaneResult.Failure -> respondControlPlaneFailure(call, result)
    }
}
