/*
 * Forwards a staff request to reassign one seat assignment as a POST, building the downstream path
 * from the tenant and assignment route parameters.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

class StaffAssignmentReassignRoute(private val coordinator: AccountAuthCoordinator) {
    suspend operator fun invoke(context: RoutingContext) {
        val tenantId = context.call.parameters["tenantId"]
        val assignmentId = context.call.parameters["assignmentId"]
        // Both ids are put into the path exactly as read from the route, with no checks here.
        context.call.forwardStaffControlPlaneRequest(
            coordinator,
            AssessmentPortalProxyMethod.POST,
            "/staff-licensing/tenants/$tenantId/seat-assignments/$assignmentId/reassign"
        )
    }
}
