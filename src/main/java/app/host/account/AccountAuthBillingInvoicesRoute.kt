/*
 * Lists a tenant's invoices by validating the tenantId query value and forwarding a GET for the
 * invoice list via forwardHostedAccountRequest.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.net.URLEncoder

internal suspend fun RoutingContext.billingInvoicesRoute(
    coordinator: AccountAuthCoordinator,
) {
    val tenantId = call.request.queryParameters["tenantId"]?.trim()
    if (tenantId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "tenantId is required"))
        return
    }
    // A true result from the header check ends the handler here, before anything is forwarded.
    if (call.rejectSpoofedWorkspaceHeaders(tenantId)) return
    val encodedTenantId = URLEncoder.encode(tenantId, Charsets.UTF_8)
    call.forwardHostedAccountRequest(
        coordinator,
        AssessmentPortalProxyMethod.GET,
        "/billing/invoices?tenantId=$encodedTenantId",
    )
}
