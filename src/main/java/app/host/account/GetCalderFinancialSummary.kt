/*
 * Serves a GET by passing the call, its coordinator and a tenant-scoped financial-summary path to
 * forwardStaffControlPlaneRequest, which does the forwarding.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

/** GET `/tenants/{tenantId}/calder/financial-summary` → staff control-plane forward. */
suspend fun RoutingContext.getCalderFinancialSummary(coordinator: AccountAuthCoordinator) {
    forwardStaffControlPlaneRequest(
        call,
        coordinator,
        AssessmentPortalProxyMethod.GET,
        "/tenants/${call.parameters["tenantId"]}/calder/financial-summary",
    )
}
