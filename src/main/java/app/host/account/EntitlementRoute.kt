/*
 * Callers carrying the hosted account bearer are forwarded to the portal's entitlement path. Other
 * callers get the coordinator's personal entitlement, or its control-plane failure.
 */
package app.host.account

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.entitlementRoute(
    coordinator: AccountAuthCoordinator
) {
    // Hosted bearer callers are proxied to the portal instead of answered locally.
    if (call.usesHostedAccountBearer(coordinator)) {
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.GET, "/account/entitlement")
        // Returning here keeps the local entitlement lookup from also answering the call.
        return
    }

    when (val result = coordinator.personalEntitlement()) {
        is AccountAuthControlPlaneResult.Success -> call.respond(result.value)
        is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(result)
    }
}
