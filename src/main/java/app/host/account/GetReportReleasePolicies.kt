/*
 * Handles a GET for a tenant's report release policies by passing a tenant-scoped path to
 * forwardStaffControlPlaneRequest.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.getReportReleasePolicies(coordinator: AccountAuthCoordinator) {
    call.forwardStaffControlPlaneRequest(
        coordinator,
        AssessmentPortalProxyMethod.GET,
        "/assessment-commercial/tenants/${call.parameters["tenantId"]}/report-release-policies"
    )
}
