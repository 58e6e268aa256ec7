/*
 * Serves a GET by appending any tail segments to a tenant revolut-business path and passing it to
 * forwardStaffControlPlaneRequest.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

/** GET `/tenants/{tenantId}/revolut-business[/{tail…}]` → staff control-plane forward. */
suspend fun RoutingContext.getRevolutBusiness(coordinator: AccountAuthCoordinator) {
    val tail = call.parameters.getAll("tail").orEmpty().joinToString("/")
    // A missing tail becomes empty; segments ["a","b"] give "/a/b", while none give "", so the
    // path has no trailing slash.
    val suffix = if (tail.isEmpty()) "" else "/$tail"
    forwardStaffControlPlaneRequest(
        call,
        coordinator,
        AssessmentPortalProxyMethod.GET,
        "/tenants/${call.parameters["tenantId"]}/revolut-business$suffix",
    )
}
