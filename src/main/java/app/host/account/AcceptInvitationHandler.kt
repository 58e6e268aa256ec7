/*
 * Handles an invitation-acceptance request by checking the body token, requiring an action
 * idempotency key and, for hosted bearers only, resolving a caller. It then passes all three to
 * the coordinator and turns its success or failure into the response.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class AcceptInvitationHandler(
    private val coordinator: AccountAuthCoordinator,
) {
    suspend operator fun invoke(context: RoutingContext) = with(context) {
        // A body that cannot be read or parsed is treated the same as a missing one.
        val request = runCatching { call.receive<AccountInvitationAcceptRequest>() }.getOrNull()
        if (request == null || request.rawToken.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "invitation token is required"))
            return@with
        }
        // A missing key sends the missing-key response and returns before any caller lookup or
        // coordinator call.
        val idempotencyKey = actionIdempotencyKey(call) ?: return@with respondMissingActionIdempotencyKey(call)
        val hostedBearer = usesHostedAccountBearer(call, coordinator)
        // Only hosted-account bearer requests resolve a caller, and a null result ends handling
        // here; any other request reaches the coordinator with a null caller.
        val caller = if (hostedBearer) {
            resolveHostedAccountCaller(call) ?: return@with
        } else {
            null
        }
        when (val result = coordinator.acceptInvitation(request.rawToken, idempotencyKey, caller)) {
            is AccountAuthControlPlaneResult.Success -> call.respond(result.value)
            is AccountAuthControlPlaneResult.Failure -> respondControlPlaneFailure(call, result)
        }
    }
}
