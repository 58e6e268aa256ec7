/*
 * Serves PUT of a tenant's workspace policy by validating the trimmed id and workspace headers,
 * reading a canonical JSON body, and forwarding that body with an idempotency key taken from the
 * call to the tenant's control-plane policy path.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

@Suppress("TooGenericExceptionCaught")
internal suspend fun putWorkspacePolicyRoute(
    coordinator: AccountAuthCoordinator,
    context: RoutingContext,
) {
    val tenantId = context.call.parameters["id"]?.trim().orEmpty()
    if (tenantId.isBlank()) {
        context.call.response.status(HttpStatusCode.BadRequest)
        context.call.respond(
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "tenant id is required",
            ),
        )
        return
    }
    if (rejectSpoofedWorkspaceHeaders(call = context.call, expectedTenantId = tenantId)) return

    // A null body ends the handler here, so no request is forwarded.
    val body = context.call.canonicalAssessmentPortalJsonBody() ?: return
    val path = "/tenants/$tenantId/workspace-policy"
    // The key is read only after the body is accepted, and it goes along with the PUT.
    val idempotencyKey = actionIdempotencyKey(context.call)
    context.call.forwardHostedAccountRequest(
        coordinator = coordinator,
        method = AssessmentPortalProxyMethod.PUT,
        controlPlanePath = path,
        canonicalJsonBody = body,
        idempotencyKey = idempotencyKey,
    )
}
