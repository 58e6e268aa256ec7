/*
 * Answers a billing-portal request by calling the coordinator directly instead of forwarding, and
 * turns its Success value or Failure into the response.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.billingPortalRoute(
    coordinator: AccountAuthCoordinator,
) {
    val tenantId = call.request.queryParameters["tenantId"]
    if (tenantId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "tenantId is required"))
        return
    }
    // A caller is resolved only for bearer requests, and a null resolution returns before
    // billingPortal runs; non-bearer requests pass a null caller.
    val caller =
        if (call.usesHostedAccountBearer(coordinator)) {
            resolveHostedAccountCaller(call) ?: return
        } else {
            null
        }
    when (val result = coordinator.billingPortal(tenantId, caller)) {
        is AccountAuthControlPlaneResult.Success -> call.respond(result.value)
        is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(result)
    }
}
