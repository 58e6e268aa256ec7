/*
 * Forwards the routed call as a GET to the archived-profiles path, with the tenantId route
 * parameter appended.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.getArchivedCustomerProfile(coordinator: AccountAuthCoordinator) {
    forwardStaffControlPlaneRequest(
        call,
        coordinator,
        AssessmentPortalProxyMethod.GET,
        "/customer-profiles/archived/${call.parameters["tenantId"]}",
    )
}
