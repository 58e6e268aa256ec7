/*
 * Forwards a POST that revokes one reviewer assignment, its path built from the tenantId and
 * assignmentId route parameters.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.postRevokeReviewerAssignment(coordinator: AccountAuthCoordinator) {
    call.forwardStaffControlPlaneRequest(
        coordinator,
        AssessmentPortalProxyMethod.POST,
        "/assessment-commercial/tenants/${call.parameters["tenantId"]}/reviewer-assignments/${call.parameters["assignmentId"]}/revoke"
    )
}
