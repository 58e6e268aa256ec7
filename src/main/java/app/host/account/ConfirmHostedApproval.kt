/*
 * Confirms a hosted approval: it checks that the trimmed tenant and approval path parameters are
 * present, stops if rejectSpoofedWorkspaceHeaders returns true, then forwards an empty-object POST
 * to that approval's confirm path through the coordinator with the call's action idempotency key.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.confirmHostedApproval(coordinator: AccountAuthCoordinator) {
    // A value that is missing or only whitespace becomes null, so "  " is rejected just like an
    // absent parameter.
    val tenantId = call.parameters["id"]?.trim().takeIf { !it.isNullOrBlank() }
    val approvalId = call.parameters["approvalId"]?.trim().takeIf { !it.isNullOrBlank() }
    if (tenantId == null || approvalId == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                "VALIDATION_ERROR",
                "tenant id and approvalId are required",
            ),
        )
        return
    }
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) {
        return
    }
    call.forwardHostedAccountRequest(
        coordinator,
        AssessmentPortalProxyMethod.POST,
        "/tenants/$tenantId/hosting/approvals/$approvalId/confirm",
        "{}",
        call.actionIdempotencyKey(),
    )
}
