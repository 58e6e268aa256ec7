/*
 * Forwards a POST for an order's administrative release, its path built from the tenantId and
 * orderId route parameters.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.postAdministrativeRelease(coordinator: AccountAuthCoordinator) {
    // Each lookup yields null when absent, and a null interpolates as the text null in the path.
    val tenantId = call.parameters["tenantId"]
    val orderId = call.parameters["orderId"]
    call.forwardStaffControlPlaneRequest(
        coordinator,
        AssessmentPortalProxyMethod.POST,
        "/assessment-commercial/tenants/$tenantId/orders/$orderId/administrative-release"
    )
}
