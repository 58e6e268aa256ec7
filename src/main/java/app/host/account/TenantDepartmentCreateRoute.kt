/*
 * Creates a department under a tenant. The route checks the tenant id from the path, rejects
 * spoofed workspace headers, reads the canonical JSON body, and forwards it upstream as a POST
 * with an idempotency key.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.createTenantDepartmentRoute(
    coordinator: AccountAuthCoordinator,
) {
    // A missing id and a whitespace-only id both become empty after trimming, so both get the 400
    // below.
    val tenantId = call.parameters["id"]?.trim().orEmpty()
    if (tenantId.isBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION_ERROR", "tenant id is required"),
        )
        return
    }
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) {
        return
    }
    // A null body ends the route here without anything further being sent from this function.
    val body = call.canonicalAssessmentPortalJsonBody() ?: return
    call.forwardHostedAccountRequest(
        coordinator,
        AssessmentPortalProxyMethod.POST,
        "/tenants/$tenantId/departments",
        body,
        actionIdempotencyKey(call),
        true,
    )
}
