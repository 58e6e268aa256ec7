/*
 * Forwards a staff POST to the seat pools path of one tenant, taken from the route parameter.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

class StaffSeatPoolsRoute(private val coordinator: AccountAuthCoordinator) {
    suspend operator fun invoke(context: RoutingContext) {
        val tenantId = context.call.parameters["tenantId"]
        // The coordinator is passed along with the method and path.
        context.call.forwardStaffControlPlaneRequest(
            coordinator,
            AssessmentPortalProxyMethod.POST,
            "/staff-licensing/tenants/$tenantId/seat-pools"
        )
    }
}
