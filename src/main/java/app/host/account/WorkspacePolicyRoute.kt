/*
 * Sends a GET for one tenant's workspace policy to the control plane, after checking that the
 * tenant id is present and checking the workspace headers against it.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.WorkspacePolicyRoute(
    coordinator: AccountAuthCoordinator,
) {
    val tenantId = call.parameters["id"]?.trim()
    if (tenantId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "tenant id is required",
            )
        )
        return
    }
    if (call.rejectSpoofedWorkspaceHeaders(tenantId)) return
    // The trimmed tenant id goes into the path, so " t1 " requests /tenants/t1/workspace-policy.
    call.forwardHostedAccountRequest(
        coordinator = coordinator,
        method = AssessmentPortalProxyMethod.GET,
        controlPlanePath = "/tenants/$tenantId/workspace-policy",
    )
}
