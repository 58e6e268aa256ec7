/*
 * Forwards a POST for an order's payments, its path built from the tenantId and orderId route
 * parameters.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.postOrderPayments(coordinator: AccountAuthCoordinator) {
    val tenantId = call.parameters["tenantId"]
    val orderId = call.parameters["orderId"]
    call.forwardStaffControlPlaneRequest(
        coordinator,
        AssessmentPortalProxyMethod.POST,
        "/assessment-commercial/tenants/$tenantId/orders/$orderId/payments"
    )
}
