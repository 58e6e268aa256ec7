/*
 * Handles a voucher reservation with the same guards as checkout confirmation, and also requires
 * the header idempotency key to equal the body's intentKey.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ReserveCommercialVoucherRequest
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.reserveCommercialVoucher(
    coordinator: AccountAuthCoordinator,
) {
    call.response.header(HttpHeaders.CacheControl, "no-store")
    val request: ReserveCommercialVoucherRequest = call.receive()
    val key = call.actionIdempotencyKey()
    if (key == null) {
        call.respondMissingActionIdempotencyKey()
        return
    }
    // Example: a "k1" key with intentKey "k1" and a URI of /vouchers passes, while intentKey "k2"
    // or a URI of /vouchers?x=1 gets this same 400, so clients cannot tell which check failed.
    if (key != request.intentKey || call.request.local.uri.contains('?')) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse("VALIDATION_ERROR", "Voucher purchase operation does not match"),
        )
        return
    }
    val caller = if (call.usesHostedAccountBearer(coordinator)) {
        call.resolveHostedAccountCaller() ?: return
    } else {
        null
    }
    // The key itself is not passed, so it reaches the coordinator only as request.intentKey, which
    // the check above made equal.
    when (val result = coordinator.reserveBillingVoucher(request, caller)) {
        is AccountAuthControlPlaneResult.Success -> call.respond(result.value)
        is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(result)
    }
}
