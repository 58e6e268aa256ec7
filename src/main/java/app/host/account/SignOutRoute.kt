/*
 * Handles a single sign-out under an action idempotency key. Hosted mode forwards the caller's
 * human principal and Authorization header to the portal sign-out, and local mode calls the
 * coordinator directly. Success answers a default logout response.
 */
package app.host.account

import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.signOutRoute(
    coordinator: AccountAuthCoordinator
) {
    // No key means the missing-key response, and nothing is signed out.
    val idempotencyKey = actionIdempotencyKey(call) ?: return call.respondMissingActionIdempotencyKey()
    val result = if (coordinator.hostedMode()) {
        val principal = call.securityPrincipal()
        val authorization = call.request.headers[HttpHeaders.Authorization]
        // The portal call needs both the principal and the bearer header, so lacking either stops
        // with 401.
        if (principal == null || authorization == null) {
            call.response.status(HttpStatusCode.Unauthorized)
            return call.respond(ErrorResponse("UNAUTHENTICATED", "An authenticated caller is required"))
        }
        coordinator.signOutHostedPortal(
            principal = principal.human,
            authorizationHeader = authorization,
            idempotencyKey = idempotencyKey
        )
    } else {
        coordinator.signOut(idempotencyKey)
    }
    when (result) {
        is AccountAuthControlPlaneResult.Success -> call.respond(AccountAuthLogoutResponse())
        is AccountAuthControlPlaneResult.Failure -> {
            call.respondControlPlaneFailure(result)
        }
    }
}
