/*
 * Forwards the routed call as a GET to the fixed archived-profiles collection path, using no route
 * parameters.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.getArchivedCustomerProfiles(coordinator: AccountAuthCoordinator) {
    forwardStaffControlPlaneRequest(call, coordinator, AssessmentPortalProxyMethod.GET, "/customer-profiles/archived")
}
