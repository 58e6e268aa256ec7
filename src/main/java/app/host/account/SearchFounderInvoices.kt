/*
 * Forwards an invoice search as a POST to a fixed founder-hq reporting path, using no route
 * parameters.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.searchFounderInvoices(coordinator: AccountAuthCoordinator) {
  call.forwardStaffControlPlaneRequest(coordinator, AssessmentPortalProxyMethod.POST, "/founder-hq/reporting/invoices/search")
}
