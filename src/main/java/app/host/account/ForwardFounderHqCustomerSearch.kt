/*
 * Forwards a founder HQ customer search as a POST, through the staff control-plane forwarder, to
 * /founder-hq/reporting/customers/search.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.forwardFounderHqCustomerSearch(coordinator: AccountAuthCoordinator) {
    forwardStaffControlPlaneRequest(
        call,
        coordinator,
        AssessmentPortalProxyMethod.POST,
        "/founder-hq/reporting/customers/search",
    )
}
