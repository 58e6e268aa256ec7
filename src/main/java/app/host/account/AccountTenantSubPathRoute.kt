/*
 * Forwards GETs for a named tenant sub-path to the control plane after the same tenant id and
 * workspace header checks as the other account routes. The qwen-runtime sub-path goes to a
 * dedicated handler and returns, while every other sub-path is proxied generically, with a limit
 * parameter only for a fixed set of sub-paths.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.forwardTenantSubPath(
    subPath: String,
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
    if (subPath == "qwen-runtime") {
        handleEnterpriseQwenRuntimeRoute(
            call,
            coordinator,
            tenantId,
            AssessmentPortalProxyMethod.GET,
            "/tenants/$tenantId/qwen-runtime",
            null,
            "GET",
        )
        return
    }
    // Only these sub-paths accept a bounded "limit" query parameter (1..250).
    val querySuffix = run {
        val limit = if (subPath in setOf("model-policy/history", "model-usage-ledger", "tool-execution-audit", "usage")) {
            // A non-numeric or out-of-range limit, such as 0 or 500, is dropped silently, so the
            // request is forwarded without a limit rather than rejected.
            call.request.queryParameters["limit"]?.toIntOrNull()?.takeIf { it in 1..250 }
        } else {
            null
        }
        if (limit != null) "?limit=$limit" else ""
    }
    forwardHostedAccountRequest(
        call = call,
        coordinator = coordinator,
        method = AssessmentPortalProxyMethod.GET,
        controlPlanePath = "/tenants/$tenantId/$subPath$querySuffix",
    )
}
