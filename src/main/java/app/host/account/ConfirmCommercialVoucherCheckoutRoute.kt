/*
 * Handles confirmation of a commercial voucher checkout by reading the typed request body,
 * requiring an idempotency key and a URI without a query, and resolving a hosted-account caller
 * when needed, then relaying the coordinator's success value or failure.
 */
package app.host.account

import app.shared.contracts.http.ConfirmCommercialVoucherCheckoutRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.confirmCommercialVoucherCheckout(
    coordinator: AccountAuthCoordinator,
) {
    // Set before any respond call, so every response below carries no-store, errors included.
    call.response.header(HttpHeaders.CacheControl, "no-store")
    val request: ConfirmCommercialVoucherCheckoutRequest = call.receive()
    val key = call.actionIdempotencyKey()
    if (key == null) {
        call.respondMissingActionIdempotencyKey()
        return
    }
    // Any '?' in the raw URI is rejected, even an empty query such as /checkout?.
    if (call.request.local.uri.contains('?')) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse("VALIDATION_ERROR", "Voucher checkout query parameters are not allowed"),
        )
        return
    }
    // Without a hosted-account bearer the caller stays null; if resolution yields null, this
    // handler returns without responding itself.
    val caller = if (call.usesHostedAccountBearer(coordinator)) {
        call.resolveHostedAccountCaller() ?: return
    } else {
        null
    }
    when (val result = coordinator.confirmBillingVoucher(request, key, caller)) {
        is AccountAuthControlPlaneResult.Success -> call.respond(result.value)
        is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(result)
    }
}
