/*
 * Forwards the routed call as a PUT to the customer-profile path for the tenantId route parameter.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.putCustomerProfile(coordinator: AccountAuthCoordinator) {
    forwardStaffControlPlaneRequest(
        call,
        coordinator,
        AssessmentPortalProxyMethod.PUT,
        "/customer-profiles/${call.parameters["tenantId"]}",
    )
}
