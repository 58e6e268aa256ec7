/*
 * Validates the tenant id path parameter, checks workspace headers against it, then forwards a GET
 * for that tenant's groups through the coordinator.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun GetTenantGroups(routing: RoutingContext, coordinator: AccountAuthCoordinator) {
    val call = routing.call
    val tenantId = call.parameters["id"]?.trim()
    // An id of only spaces trims to blank and gets a 400 here, before any forwarding.
    if (tenantId.isNullOrBlank()) { call.response.status(HttpStatusCode.BadRequest); call.respond(ErrorResponse("VALIDATION_ERROR", "tenant id is required")); return }
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) return
    call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.GET, "/tenants/$tenantId/groups")
}
