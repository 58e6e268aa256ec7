/*
 * Forwards a staff GET for one tenant's licensing record, with the tenant id taken from the route.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

class StaffTenantLicensingRoute(private val coordinator: AccountAuthCoordinator) {
    suspend operator fun invoke(context: RoutingContext) {
        val tenantId = context.call.parameters["tenantId"]
        // This is a GET, unlike the POST routes that change licensing.
        context.call.forwardStaffControlPlaneRequest(
            coordinator,
            AssessmentPortalProxyMethod.GET,
            "/staff-licensing/tenants/$tenantId"
        )
    }
}
