/*
 * Forwards the routed call as a POST to the fixed customer-profiles collection path, using no
 * route parameters.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.postCustomerProfiles(coordinator: AccountAuthCoordinator) {
    forwardStaffControlPlaneRequest(call, coordinator, AssessmentPortalProxyMethod.POST, "/customer-profiles")
}
