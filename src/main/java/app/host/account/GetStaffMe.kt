/*
 * Passes a GET for /auth/staff/me to forwardStaffControlPlaneRequest, with no route parameters
 * involved.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.getStaffMe(coordinator: AccountAuthCoordinator) {
    call.forwardStaffControlPlaneRequest(coordinator, AssessmentPortalProxyMethod.GET, "/auth/staff/me")
}
