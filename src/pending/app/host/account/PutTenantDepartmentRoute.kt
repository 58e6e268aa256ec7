/*
 * Updates one department of a tenant: both path ids must be non-blank, headers are checked against
 * the tenant id, and the canonical body is forwarded as a PUT with an idempotency key.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun PutTenantDepartment(routing: RoutingContext, coordinator: AccountAuthCoordinator) {
    val call = routing.call
    val tenantId = call.parameters["id"]?.trim(); val departmentId = call.parameters["departmentId"]?.trim()
    // Either id blank, e.g. departmentId " ", gives one 400 naming both parameters.
    if (tenantId.isNullOrBlank() || departmentId.isNullOrBlank()) { call.response.status(HttpStatusCode.BadRequest); call.respond(ErrorResponse("VALIDATION_ERROR", "tenant id and departmentId are required")); return }
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) return
    val body = call.canonicalAssessmentPortalJsonBody() ?: return; val idempotencyKey = actionIdempotencyKey(call)
    // Unlike the POST route, this asks for CSRF checking rather than workspace invalidation.
    call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.PUT, "/tenants/$tenantId/departments/$departmentId", body, idempotencyKey, requireCsrf = true)
}
