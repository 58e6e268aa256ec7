/*
 * Forwards POST requests under /commercial-admin through forwardStaffControlPlaneRequest.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.postCommercialAdmin(coordinator: AccountAuthCoordinator) {
  // Tail segments are joined with slashes, so x and y yield /commercial-admin/x/y, and no tail
  // yields /commercial-admin.
  call.forwardStaffControlPlaneRequest(
    coordinator,
    AssessmentPortalProxyMethod.POST,
    "/commercial-admin${call.parameters.getAll("tail").orEmpty().joinToString("/").let { value -> if (value.isEmpty()) "" else "/$value" }}"
  )
}
