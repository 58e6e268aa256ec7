/*
 * Forwards a staff request to issue licenses for one tenant as a POST, with the tenant id taken
 * from the route.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

class StaffLicenseIssueRoute(private val coordinator: AccountAuthCoordinator) {
    suspend operator fun invoke(context: RoutingContext) {
        val tenantId = context.call.parameters["tenantId"]
        // The tenant id goes into the path as read.
        context.call.forwardStaffControlPlaneRequest(
            coordinator,
            AssessmentPortalProxyMethod.POST,
            "/staff-licensing/tenants/$tenantId/licenses/issue"
        )
    }
}
