/*
 * Registration requests for a given action pass three gates in a fixed order before any body is
 * read: a disabled "start" gets 404, a missing customer-portal origin gets 403, and any query
 * string gets 400. A request that passes all three has its JSON body read through the
 * canonicalizing helper and forwarded to the coordinator. The coordinator's reply is relayed as is
 * on success. On failure, offline connectivity errors get a friendlier message first.
 */
package app.host.account

import app.host.security.hasCustomerPortalOrigin
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.customerRegistrationRoute(
    action: String,
    nativeRegistrationEnabled: Boolean,
    coordinator: AccountAuthCoordinator,
) {
    // Set before any check so that every reply from this route carries no-store, including the
    // early error responses.
    call.response.header(HttpHeaders.CacheControl, "no-store")
    // Only "start" is blocked when native registration is off; any other action goes on to the
    // origin check.
    if (action == "start" && !nativeRegistrationEnabled) {
        call.respond(
            HttpStatusCode.NotFound,
            ErrorResponse("NOT_FOUND", "Customer registration is not enabled.")
        )
        return
    }
    if (!hasCustomerPortalOrigin(call)) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(
                "REGISTRATION_ORIGIN_REQUIRED",
                "Open registration from this Northwind website."
            )
        )
        return
    }
    // Tests the raw URI text, so even a bare trailing "?" with no parameters is rejected.
    if (call.request.local.uri.contains('?')) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION_ERROR", "Registration query parameters are not allowed.")
        )
        return
    }
    // The cap is 64 * 1024 = 65536 bytes. A null body ends the handler here, and this route sends
    // no response of its own.
    val body = call.canonicalAssessmentPortalJsonBody(
        maximumBytes = 64 * 1024,
        subject = "Customer registration"
    ) ?: return
    when (val result = coordinator.forwardNativeCustomerRegistrationRequest(action, body)) {
        is AccountAuthControlPlaneResult.Success -> {
            // The upstream numeric status is mapped directly, so a 201 from the control plane
            // stays a 201 here.
            call.respondText(
                result.value.body,
                ContentType.Application.Json,
                HttpStatusCode.fromValue(result.value.status)
            )
        }
        is AccountAuthControlPlaneResult.Failure -> {
            // Outside hosted mode, connectivity failures get an offline explanation.
            val normalizedFailure = if (
                !coordinator.hostedMode() &&
                result.code in
                    setOf(
                        "CONTROL_PLANE_UNAVAILABLE",
                        "CONTROL_PLANE_REQUEST_FAILED"
                    ) &&
                result.status in setOf(0, 502, 503, 504)
            ) {
                // Only the message changes; code and status are kept. For example, code
                // CONTROL_PLANE_UNAVAILABLE with status 503 qualifies, but status 500 does not.
                result.copy(
                    message = "An internet connection is required for initial sign-in and account verification. Once you sign in online and download your local model, local Qwen conversations work offline."
                )
            } else {
                result
            }
            call.respondControlPlaneFailure(normalizedFailure)
        }
    }
}
