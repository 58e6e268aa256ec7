/*
 * Creates an account invitation for a tenant: it checks the tenant id path parameter, workspace
 * headers, the body and its role, then needs an action idempotency key before calling the
 * coordinator. Each failed check ends the handler, with a 400 or a helper-written response.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.accountInvitationCreate(
    coordinator: AccountAuthCoordinator,
) {
    val tenantId = call.parameters["id"]
    if (tenantId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        return call.respond(
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "tenant id is required",
            ),
        )
    }
    // A true result ends the handler without writing any response here.
    if (call.rejectSpoofedWorkspaceHeaders(tenantId)) return

    // A body that cannot be read as a request is treated as missing.
    val request = runCatching { call.receive<AccountInvitationCreateRequest>() }.getOrNull()
    if (request == null || request.email.isBlank() || request.role.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        return call.respond(
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "email and role are required",
            ),
        )
    }
    // Validation uses the raw role string, and only the coordinator call below gets the normalized
    // code.
    if (!CanonicalEnterpriseRole.isValidInvitationOrAssignmentRole(request.role)) {
        call.response.status(HttpStatusCode.BadRequest)
        return call.respond(
            ErrorResponse(
                code = "INVALID_ENTERPRISE_ROLE",
                message = "Unsupported enterprise role: ${request.role}",
            ),
        )
    }

    // The key is read after body validation, so a bad body gets 400 even when the key is also
    // absent.
    val idempotencyKey = call.actionIdempotencyKey()
        ?: return call.respondMissingActionIdempotencyKey()
    // Callers without the hosted account bearer reach the coordinator with a null caller, while a
    // failed resolution returns here.
    val caller = if (call.usesHostedAccountBearer(coordinator)) {
        call.resolveHostedAccountCaller() ?: return
    } else {
        null
    }
    return when (
        val result = coordinator.createInvitation(
            tenantId = tenantId,
            email = request.email,
            role = CanonicalEnterpriseRole.normalizeRoleCode(request.role),
            idempotencyKey = idempotencyKey,
            caller = caller,
            departmentId = request.departmentId,
            groupIds = request.groupIds,
        )
    ) {
        is AccountAuthControlPlaneResult.Success -> {
            // The status is set before respond so the body is sent as 201 Created.
            call.response.status(HttpStatusCode.Created)
            call.respond(result.value)
        }
        is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(result)
    }
}
