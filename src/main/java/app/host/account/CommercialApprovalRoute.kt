/*
 * Hands a staff commercial-approval call to forwardStaffControlPlaneRequest as a POST.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.commercialApprovalRoute(coordinator: AccountAuthCoordinator) {
    // Tenant and offer IDs from the route are put into the target path unchanged.
    val tenantId = call.parameters["tenantId"]
    val offerId = call.parameters["offerId"]
    call.forwardStaffControlPlaneRequest(
        coordinator,
        AssessmentPortalProxyMethod.POST,
        "/assessment-commercial/tenants/$tenantId/offers/$offerId/commercial-approval",
    )
}
