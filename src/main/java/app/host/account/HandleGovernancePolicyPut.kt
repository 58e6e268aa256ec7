/*
 * Checks the tenant id and workspace headers, then reads the canonical JSON body. It then clears
 * cached workspace context and forwards the body as a PUT to the tenant's governance policy, with
 * an idempotency key and a trailing true flag.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Forwards the request body as a PUT to the tenant's governance policy. */
suspend fun RoutingContext.handleGovernancePolicyPut(coordinator: AccountAuthCoordinator) {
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
    // A null body ends the handler without invalidating state or forwarding anything.
    val body = call.canonicalAssessmentPortalJsonBody()
        ?: return
    // Invalidation runs before the forward, so cached context is cleared whatever the forward's
    // outcome.
    coordinator.invalidateWorkspaceContextState()
    call.forwardHostedAccountRequest(
        coordinator,
        AssessmentPortalProxyMethod.PUT,
        "/tenants/$tenantId/governance-policy",
        body,
        actionIdempotencyKey(call),
        true,
    )
}
