/*
 * Handles a GET for a tenant's reviewer assignments by passing a tenant-scoped path to
 * forwardStaffControlPlaneRequest.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.getReviewerAssignments(coordinator: AccountAuthCoordinator) {
    call.forwardStaffControlPlaneRequest(
        coordinator,
        AssessmentPortalProxyMethod.GET,
        "/assessment-commercial/tenants/${call.parameters["tenantId"]}/reviewer-assignments"
    )
}
