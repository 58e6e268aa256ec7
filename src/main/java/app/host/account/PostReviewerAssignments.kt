/*
 * Handles a POST for a tenant's reviewer assignments by passing a tenant-scoped path to
 * forwardStaffControlPlaneRequest.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.postReviewerAssignments(coordinator: AccountAuthCoordinator) {
    call.forwardStaffControlPlaneRequest(
        coordinator,
        AssessmentPortalProxyMethod.POST,
        "/assessment-commercial/tenants/${call.parameters["tenantId"]}/reviewer-assignments"
    )
}
