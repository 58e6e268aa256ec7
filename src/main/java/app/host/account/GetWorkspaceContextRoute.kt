/*
 * Serves GET for a tenant's workspace context by checking the trimmed id path parameter, then
 * forwarding the call to the control plane through forwardHostedAccountRequest.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

@Suppress("TooGenericExceptionCaught")
internal suspend fun getWorkspaceContextRoute(
    coordinator: AccountAuthCoordinator,
    context: RoutingContext,
) {
    // A missing id and a whitespace-only id both become empty, so one blank check rejects both
    // with 400.
    val tenantId = context.call.parameters["id"]?.trim().orEmpty()
    if (tenantId.isBlank()) {
        context.call.response.status(HttpStatusCode.BadRequest)
        context.call.respond(
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "tenant id is required",
            ),
        )
        return
    }
    // When this returns true, the handler stops and nothing is forwarded.
    if (rejectSpoofedWorkspaceHeaders(call = context.call, expectedTenantId = tenantId)) return
    val path = "/tenants/$tenantId/workspace-context"
    context.call.forwardHostedAccountRequest(
        coordinator = coordinator,
        method = AssessmentPortalProxyMethod.GET,
        controlPlanePath = path,
    )
}
