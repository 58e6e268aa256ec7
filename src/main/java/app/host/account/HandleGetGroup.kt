/*
 * Serves a read of one group in a tenant: the path values id and groupId are trimmed and, if
 * either is missing or blank, the call gets 400 with VALIDATION_ERROR. Otherwise, unless
 * rejectSpoofedWorkspaceHeaders stops it, the call is forwarded through the coordinator as a GET
 * to the tenant's SCIM Groups path.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun handleGetGroup(
    coordinator: AccountAuthCoordinator,
    context: RoutingContext,
) {
    val tenantId = context.call.parameters["id"]?.trim()
    val groupId = context.call.parameters["groupId"]?.trim()
    if (tenantId.isNullOrBlank() || groupId.isNullOrBlank()) {
        context.call.response.status(HttpStatusCode.BadRequest)
        context.call.respond(ErrorResponse("VALIDATION_ERROR", "tenant id and groupId are required"))
        return
    }
    if (rejectSpoofedWorkspaceHeaders(context.call, tenantId)) return
    context.call.forwardHostedAccountRequest(
        coordinator,
        AssessmentPortalProxyMethod.GET,
        "/tenants/$tenantId/scim/v2/Groups/$groupId",
    )
}
