/*
 * Serves a POST by joining the tail segments onto a path under one tenant service order and
 * passing it to forwardStaffControlPlaneRequest.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

/** POST `/tenants/{tenantId}/soren-service-orders/{orderId}/{tail…}` → staff control-plane forward. */
suspend fun RoutingContext.postTenantServiceOrderTail(coordinator: AccountAuthCoordinator) {
    // Tail ["cancel"] gives ".../{orderId}/cancel"; an absent tail joins to "", but the slash
    // before it is still written.
    val tail = call.parameters.getAll("tail").orEmpty().joinToString("/")
    forwardStaffControlPlaneRequest(
        call,
        coordinator,
        AssessmentPortalProxyMethod.POST,
        "/tenants/${call.parameters["tenantId"]}/soren-service-orders/${call.parameters["orderId"]}/$tail",
    )
}
