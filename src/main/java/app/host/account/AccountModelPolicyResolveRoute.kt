/*
 * Forwards a GET that resolves the tenant's model policy to the control plane, but only after
 * rejecting a blank tenant id, spoofed workspace headers, or spoofed model-override headers or
 * parameters; each rejection returns early.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.forwardModelPolicyResolve(
    coordinator: AccountAuthCoordinator,
) {
    val tenantId = call.parameters["id"]?.trim()
    if (tenantId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION_ERROR", message = "tenant id is required"))
        return
    }
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) {
        return
    }
    if (rejectSpoofedModelOverrideHeadersOrParams(call)) {
        return
    }
    // The suffix is appended straight onto the path, so it must be empty or carry its own leading
    // separator.
    val querySuffix = buildModelPolicyResolveQuerySuffix(call)
    forwardHostedAccountRequest(
        call = call,
        coordinator = coordinator,
        method = AssessmentPortalProxyMethod.GET,
        controlPlanePath = "/tenants/$tenantId/model-policy/resolve$querySuffix",
    )
}
