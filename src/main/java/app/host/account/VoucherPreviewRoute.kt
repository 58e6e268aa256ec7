/*
 * Previews a voucher code. Hosted-account bearers are forwarded upstream with the raw body. All
 * other callers have their voucher request parsed and passed to the coordinator's personal
 * preview, which returns either a success value or a failure that becomes an error response.
 */
package app.host.account

import app.shared.contracts.http.VoucherCodeRequest
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

suspend fun RoutingContext.previewVoucherRoute(
    coordinator: AccountAuthCoordinator,
) {
    // Hosted-account bearers are proxied upstream instead of handled locally.
    if (usesHostedAccountBearer(call, coordinator)) {
        // The body is forwarded as unparsed text, and no idempotency key or trailing flag is
        // passed, unlike the department routes.
        call.forwardHostedAccountRequest(
            coordinator,
            AssessmentPortalProxyMethod.POST,
            "/account/entitlement/vouchers/preview",
            call.receiveText(),
        )
        return
    }
    // A null deserialised body raises the same exception type used for content that cannot be
    // converted, so a null body fails the same way a wrong-typed body does.
    val request = call.receiveNullable<VoucherCodeRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<VoucherCodeRequest>())

    when (val result = coordinator.previewPersonalVoucher(request.code)) {
        is AccountAuthControlPlaneResult.Success -> call.respond(result.value)
        is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(result)
    }
}
