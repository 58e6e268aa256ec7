/*
 * Forwards the routed call as a POST to the voucher revoke path built from the voucherId route
 * parameter.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.revokeLicensingVoucher(coordinator: AccountAuthCoordinator) {
    forwardStaffControlPlaneRequest(
        call,
        coordinator,
        AssessmentPortalProxyMethod.POST,
        "/licensing/vouchers/${call.parameters["voucherId"]}/revoke",
    )
}
