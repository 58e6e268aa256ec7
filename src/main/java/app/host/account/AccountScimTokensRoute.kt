/*
 * Relays a GET for a tenant's SCIM tokens to the control plane once the path id is present and
 * rejectSpoofedWorkspaceHeaders does not stop the call.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun accountScimTokensRoute(
    coordinator: AccountAuthCoordinator,
    context: RoutingContext,
) {
    val tenantId = context.call.parameters["id"]?.trim()
    // Trimming first means an id of only spaces is answered with 400 like a missing one.
    if (tenantId.isNullOrBlank()) {
        context.call.response.status(HttpStatusCode.BadRequest)
        context.call.respond(ErrorResponse("VALIDATION_ERROR", "tenant id is required"))
        return
    }
    if (context.call.rejectSpoofedWorkspaceHeaders(tenantId)) return
    context.call.forwardHostedAccountRequest(
        coordinator = coordinator,
        method = AssessmentPortalProxyMethod.GET,
        controlPlanePath = "/tenants/$tenantId/scim/tokens",
    )
}
