/*
 * Hands a staff offer-transition call to forwardStaffControlPlaneRequest as a POST.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.transitionRoute(coordinator: AccountAuthCoordinator) {
    // The route's tenant and offer IDs are put into the target path unchanged.
    val tenantId = call.parameters["tenantId"]
    val offerId = call.parameters["offerId"]
    call.forwardStaffControlPlaneRequest(
        coordinator,
        AssessmentPortalProxyMethod.POST,
        "/assessment-commercial/tenants/$tenantId/offers/$offerId/transition",
    )
}
