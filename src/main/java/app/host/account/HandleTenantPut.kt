/*
 * Shared PUT handler for tenant sub-resources. After the same id, header and body checks, it
 * clears workspace context. It then sends "qwen-runtime" to a dedicated handler and forwards every
 * other sub path to /tenants/{id}/{putSubPath}.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Forwards a tenant PUT to the given sub path; "qwen-runtime" gets its own handling. */
suspend fun RoutingContext.handleTenantPut(
    coordinator: AccountAuthCoordinator,
    putSubPath: String,
) {
    val tenantId = call.parameters["id"]?.trim()
    if (tenantId.isNullOrBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse(
            "VALIDATION_ERROR",
            "tenant id is required",
        ))
        return
    }
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) {
        return
    }
    val body = call.canonicalAssessmentPortalJsonBody()
        ?: return
    coordinator.invalidateWorkspaceContextState()
    // This branch passes the method both as an enum and as the string "PUT". Unlike the generic
    // branch, it sends no idempotency key or true flag.
    if (putSubPath == "qwen-runtime") {
        handleEnterpriseQwenRuntimeRoute(
            call,
            coordinator,
            tenantId,
            AssessmentPortalProxyMethod.PUT,
            "/tenants/$tenantId/qwen-runtime",
            body,
            "PUT",
        )
    } else {
        // putSubPath is appended as given, so "settings" for tenant t1 gives /tenants/t1/settings.
        call.forwardHostedAccountRequest(
            coordinator,
            AssessmentPortalProxyMethod.PUT,
            "/tenants/$tenantId/$putSubPath",
            body,
            actionIdempotencyKey(call),
            true,
        )
    }
}
