/*
 * Forwards a staff request to release one seat assignment as a POST, building the downstream path
 * from the tenant and assignment route parameters.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

class StaffAssignmentReleaseRoute(private val coordinator: AccountAuthCoordinator) {
    suspend operator fun invoke(context: RoutingContext) {
        val tenantId = context.call.parameters["tenantId"]
        val assignmentId = context.call.parameters["assignmentId"]
        // Differs from the reassign route only in the final path segment.
        context.call.forwardStaffControlPlaneRequest(
            coordinator,
            AssessmentPortalProxyMethod.POST,
            "/staff-licensing/tenants/$tenantId/seat-assignments/$assignmentId/release"
        )
    }
}
