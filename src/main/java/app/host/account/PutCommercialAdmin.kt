/*
 * Sends PUT requests for /commercial-admin paths through forwardStaffControlPlaneRequest.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.putCommercialAdmin(coordinator: AccountAuthCoordinator) {
  // Only a nonempty joined tail gets a leading slash, so the path stays exactly /commercial-admin
  // when no segments arrive.
  call.forwardStaffControlPlaneRequest(
    coordinator,
    AssessmentPortalProxyMethod.PUT,
    "/commercial-admin${call.parameters.getAll("tail").orEmpty().joinToString("/").let { value -> if (value.isEmpty()) "" else "/$value" }}"
  )
}
