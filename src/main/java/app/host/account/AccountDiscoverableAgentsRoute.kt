/*
 * Checks the tenant id path parameter and workspace headers, then forwards a GET for the tenant's
 * discoverable agents to the control plane with a normalized surface query parameter; each failed
 * check ends the request early.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.forwardDiscoverableAgents(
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
    // The value is trimmed and upper-cased, so " desktop " becomes DESKTOP; a missing or unlisted
    // value such as TV falls back to WEB instead of being rejected.
    val surface = call.request.queryParameters["surface"]
        ?.trim()
        ?.uppercase()
        ?.takeIf { it in setOf("DESKTOP", "MOBILE", "WEB") }
        ?: "WEB"
    forwardHostedAccountRequest(
        call = call,
        coordinator = coordinator,
        method = AssessmentPortalProxyMethod.GET,
        controlPlanePath = "/tenants/$tenantId/agents/discoverable?surface=$surface",
    )
}
