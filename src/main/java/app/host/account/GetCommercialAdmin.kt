/*
 * Passes GET requests under /commercial-admin to forwardStaffControlPlaneRequest.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.getCommercialAdmin(coordinator: AccountAuthCoordinator) {
  // Tail segments a and b give /commercial-admin/a/b, and an empty tail adds no trailing slash.
  call.forwardStaffControlPlaneRequest(
    coordinator,
    AssessmentPortalProxyMethod.GET,
    "/commercial-admin${call.parameters.getAll("tail").orEmpty().joinToString("/").let { value -> if (value.isEmpty()) "" else "/$value" }}"
  )
}
