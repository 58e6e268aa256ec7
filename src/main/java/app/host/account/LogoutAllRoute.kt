/*
 * Handles a sign-out-everywhere action, which first requires an action idempotency key. In hosted
 * mode it passes the caller's human principal and raw Authorization header to the portal logout;
 * otherwise it calls the local logout-all. Success answers signed_out_all.
 */
package app.host.account

import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.logoutAllRoute(
    coordinator: AccountAuthCoordinator
) {
    // Without a key, the request ends with the missing-key response before any coordinator call.
    val idempotencyKey = actionIdempotencyKey(call) ?: return call.respondMissingActionIdempotencyKey()
    val result = if (coordinator.hostedMode()) {
        val principal = call.securityPrincipal()
        val authorization = call.request.headers[HttpHeaders.Authorization]
        // Both values are needed to act for the caller on the portal, so a missing one gives 401
        // UNAUTHENTICATED.
        if (principal == null || authorization == null) {
            call.response.status(HttpStatusCode.Unauthorized)
            return call.respond(ErrorResponse("UNAUTHENTICATED", "An authenticated caller is required"))
        }
        coordinator.logoutAllHostedPortal(
            principal = principal.human,
            authorizationHeader = authorization,
            idempotencyKey = idempotencyKey
        )
    } else {
        coordinator.logoutAll(idempotencyKey)
    }
    when (result) {
        is AccountAuthControlPlaneResult.Success -> call.respond(AccountAuthLogoutResponse("signed_out_all"))
        is AccountAuthControlPlaneResult.Failure -> {
            call.respondControlPlaneFailure(result)
        }
    }
}
