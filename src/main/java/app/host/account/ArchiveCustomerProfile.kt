/*
 * Forwards the routed call and coordinator as a POST to the archive path built from the tenantId
 * route parameter.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.archiveCustomerProfile(coordinator: AccountAuthCoordinator) {
    forwardStaffControlPlaneRequest(
        call,
        coordinator,
        AssessmentPortalProxyMethod.POST,
        "/customer-profiles/${call.parameters["tenantId"]}/archive",
    )
}
