/*
 * Forwards the routed call as a GET to the customer-profile path for the tenantId route parameter.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.getCustomerProfile(coordinator: AccountAuthCoordinator) {
    forwardStaffControlPlaneRequest(
        call,
        coordinator,
        AssessmentPortalProxyMethod.GET,
        "/customer-profiles/${call.parameters["tenantId"]}",
    )
}
