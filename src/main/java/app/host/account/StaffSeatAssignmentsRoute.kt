/*
 * Forwards a staff POST for assignments in one seat pool, building the path from the tenant and
 * seat pool route parameters.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

class StaffSeatAssignmentsRoute(private val coordinator: AccountAuthCoordinator) {
    suspend operator fun invoke(context: RoutingContext) {
        val tenantId = context.call.parameters["tenantId"]
        val seatPoolId = context.call.parameters["seatPoolId"]
        // The seat pool id sits under its tenant in the downstream path.
        context.call.forwardStaffControlPlaneRequest(
            coordinator,
            AssessmentPortalProxyMethod.POST,
            "/staff-licensing/tenants/$tenantId/seat-pools/$seatPoolId/assignments"
        )
    }
}
