/*
 * Cancels an in-progress account authentication attempt. It takes a trimmed attempt ID from the
 * request body and asks the coordinator to cancel it. Each of the coordinator's three results maps
 * to one response, and only a stale ID gets an error status.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.cancelAccountAuth(coordinator: AccountAuthCoordinator) {
    // A missing or malformed body counts as having no attempt ID.
    val attemptId = runCatching { call.receive<AccountAuthCancelRequest>() }
        .getOrNull()
        ?.attemptId
        ?.trim()
        ?.takeIf(::isValidAuthAttemptId)
    // A null here means the body failed to parse, lacked the field, or failed isValidAuthAttemptId
    // after trimming.
    if (attemptId == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION_ERROR", "A valid authentication attempt ID is required")
        )
        return
    }
    when (coordinator.cancelAuthentication(attemptId)) {
        AccountAuthCancelResult.Cancelled -> call.respond(
            AccountAuthCancelResponse(status = "cancelled")
        )

        AccountAuthCancelResult.AttemptChanged -> call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse(
                "AUTH_ATTEMPT_CHANGED",
                "A newer authentication attempt is active"
            )
        )

        // No active attempt still answers 200, so repeated cancels are harmless to the caller.
        AccountAuthCancelResult.NotActive -> call.respond(
            AccountAuthCancelResponse(status = "not_active")
        )
    }
}
