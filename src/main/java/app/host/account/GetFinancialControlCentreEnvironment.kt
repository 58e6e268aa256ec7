/*
 * Serves a GET by passing the call, its coordinator and a path built from both the tenantId and
 * environment route parameters to forwardStaffControlPlaneRequest.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

/**
 * GET `/tenants/{tenantId}/financial-control-centre/{environment}` → staff control-plane forward.
 */
suspend fun RoutingContext.getFinancialControlCentreEnvironment(coordinator: AccountAuthCoordinator) {
    forwardStaffControlPlaneRequest(
        call,
        coordinator,
        AssessmentPortalProxyMethod.GET,
        "/tenants/${call.parameters["tenantId"]}/financial-control-centre/${call.parameters["environment"]}",
    )
}
