/*
 * Relays a tenant's audit-history GET to the control plane after checking the path id and
 * workspace headers, passing an optional limit through as a query parameter.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun accountAuditHistoryRoute(
    coordinator: AccountAuthCoordinator,
    context: RoutingContext,
) {
    val tenantId = context.call.parameters["id"]?.trim()
    // Whitespace-only ids count as missing and get a 400.
    if (tenantId.isNullOrBlank()) {
        context.call.response.status(HttpStatusCode.BadRequest)
        context.call.respond(ErrorResponse("VALIDATION_ERROR", "tenant id is required"))
        return
    }
    if (context.call.rejectSpoofedWorkspaceHeaders(tenantId)) return
    // An unparsable limit is dropped rather than rejected; parsed values are clamped, so 0 becomes
    // 1 and 900 becomes 250.
    val limit = context.call.request.queryParameters["limit"]?.trim()?.toIntOrNull()?.coerceIn(1, 250)
    val querySuffix = limit?.let { "?limit=$it" }.orEmpty()
    context.call.forwardHostedAccountRequest(
        coordinator = coordinator,
        method = AssessmentPortalProxyMethod.GET,
        controlPlanePath = "/tenants/${tenantId.encodeURLParameter()}/audit-history$querySuffix",
    )
}
