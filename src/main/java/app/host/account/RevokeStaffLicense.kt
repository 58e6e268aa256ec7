/*
 * Forwards a license revoke as a POST for one tenant.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.revokeStaffLicense(coordinator: AccountAuthCoordinator) {
  // tenantId and licenseId go straight from the route parameters into the path.
  call.forwardStaffControlPlaneRequest(
    coordinator,
    AssessmentPortalProxyMethod.POST,
    "/staff-licensing/tenants/${call.parameters["tenantId"]}/licenses/${call.parameters["licenseId"]}/revoke"
  )
}
