/*
 * Checks a tenant query value and an invoice-number path value, then forwards a GET for that one
 * invoice via forwardHostedAccountRequest with the coordinator; each failed check answers 400 with
 * VALIDATION_ERROR and stops.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.net.URLEncoder

internal suspend fun RoutingContext.billingInvoiceRoute(
    coordinator: AccountAuthCoordinator,
) {
    // Trimmed before the blank check, so whitespace-only input is rejected.
    val tenantId = call.request.queryParameters["tenantId"]?.trim()
    if (tenantId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "tenantId is required"))
        return
    }
    val invoiceNumber = call.parameters["invoiceNumber"]?.trim()
    // Path separators and traversal sequences are not allowed in the invoice number
    if (invoiceNumber.isNullOrBlank() ||
        "/" in invoiceNumber ||
        ".." in invoiceNumber
    ) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "invoiceNumber is required"))
        return
    }
    if (call.rejectSpoofedWorkspaceHeaders(tenantId)) return
    // Form-encoding keeps values from reshaping the forwarded URL: tenant "a&b" becomes "a%26b"
    // rather than adding a second query parameter.
    val encodedTenantId = URLEncoder.encode(tenantId, Charsets.UTF_8)
    val encodedInvoiceNumber = URLEncoder.encode(invoiceNumber, Charsets.UTF_8)
    call.forwardHostedAccountRequest(
        coordinator,
        AssessmentPortalProxyMethod.GET,
        "/billing/invoices/$encodedInvoiceNumber?tenantId=$encodedTenantId",
    )
}
