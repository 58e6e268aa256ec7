package app.host.account

import io.ktor.server.routing.RoutingContext

/** Staff-facing licence voucher navigation, forwarded to /licensing/vouchers on the control plane. */
suspend fun RoutingContext.forwardStaffVouchers(coordinator: AccountAuthCoordinator) {
    // GET is used because this route only navigates and reads vouchers, forwarding through the
    // staff control-plane path.
    forwardStaffControlPlaneRequest(
        call,
        coordinator,
        AssessmentPortalProxyMethod.GET,
        "/licensing/vouchers",
    )
}
