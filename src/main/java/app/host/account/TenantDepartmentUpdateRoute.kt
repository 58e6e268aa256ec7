/*
 * Updates one department of a tenant. The route requires both path ids, checks the tenant id
 * against the workspace headers, reads the canonical JSON body, and forwards it upstream as a PUT
 * to the department's path with an idempotency key.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.updateTenantDepartmentRoute(
    coordinator: AccountAuthCoordinator,
) {
    val tenantId = call.parameters["id"]?.trim().orEmpty()
    val departmentId = call.parameters["departmentId"]?.trim().orEmpty()
    // Either id may be missing, and both cases get one combined 400 message.
    if (tenantId.isBlank() || departmentId.isBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION_ERROR", "tenant id and departmentId are required"),
        )
        return
    }
    // Only the tenant id takes part in the header check; the department id is only used in the
    // forwarded path.
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) {
        return
    }
    val body = call.canonicalAssessmentPortalJsonBody() ?: return
    call.forwardHostedAccountRequest(
        coordinator,
        AssessmentPortalProxyMethod.PUT,
        "/tenants/$tenantId/departments/$departmentId",
        body,
        actionIdempotencyKey(call),
        true,
    )
}
