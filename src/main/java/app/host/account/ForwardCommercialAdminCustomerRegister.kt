/*
 * Forwards a POST of a commercial customer registration through the staff control-plane forwarder
 * to /commercial-admin/customers/register.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.forwardCommercialAdminCustomerRegister(coordinator: AccountAuthCoordinator) {
    forwardStaffControlPlaneRequest(
        call,
        coordinator,
        AssessmentPortalProxyMethod.POST,
        "/commercial-admin/customers/register",
    )
}
