/*
 * Creates tenant groups by running the same id and header checks as the GET route, then reading a
 * canonical JSON body and an idempotency key and forwarding a POST that invalidates the workspace
 * on success.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun PostTenantGroups(routing: RoutingContext, coordinator: AccountAuthCoordinator) {
    val call = routing.call
    val tenantId = call.parameters["id"]?.trim()
    if (tenantId.isNullOrBlank()) { call.response.status(HttpStatusCode.BadRequest); call.respond(ErrorResponse("VALIDATION_ERROR", "tenant id is required")); return }
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) return
    // A null body ends the handler without forwarding anything.
    val body = call.canonicalAssessmentPortalJsonBody() ?: return; val idempotencyKey = actionIdempotencyKey(call)
    call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.POST, "/tenants/$tenantId/groups", body, idempotencyKey, invalidateWorkspaceOnSuccess = true)
}
