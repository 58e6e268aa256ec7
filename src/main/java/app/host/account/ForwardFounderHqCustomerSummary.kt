/*
 * Forwards a founder HQ customer summary request as a POST, through the staff control-plane
 * forwarder, to /founder-hq/reporting/customers/summary.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.forwardFounderHqCustomerSummary(coordinator: AccountAuthCoordinator) {
    forwardStaffControlPlaneRequest(
        call,
        coordinator,
        AssessmentPortalProxyMethod.POST,
        "/founder-hq/reporting/customers/summary",
    )
}
