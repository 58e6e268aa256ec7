package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * GET for a single tenant. Bearer requests are forwarded to the hosted account service at
 * /tenants/{id}; all others read the tenant from the coordinator's workspace.
 */
internal suspend fun RoutingContext.handleAccountTenant(
    coordinator: AccountAuthCoordinator,
) {
    val tenantId = call.parameters["id"]
    // A missing or blank id gets a 400 before either path runs, so the forward never builds
    // "/tenants/".
    if (tenantId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION_ERROR", message = "tenant id is required"))
        return
    }
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) return
    // Past the header check, bearer requests are forwarded without reading the workspace, so the
    // hosted service alone decides the response for them.
    if (usesHostedAccountBearer(call, coordinator)) {
        forwardHostedAccountRequest(
            call,
            coordinator,
            AssessmentPortalProxyMethod.GET,
            "/tenants/$tenantId",
        )
        return
    }
    // Either result is answered here; failures keep the control plane's own error mapping.
    when (val result = coordinator.workspace(tenantId)) {
        is AccountAuthControlPlaneResult.Success -> call.respond(result.value)
        is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(result)
    }
}
