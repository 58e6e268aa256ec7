/*
 * Email verification requests follow the same path as registration, minus the enablement and
 * origin gates. The route sets no-store, rejects any query string, reads the JSON body with the
 * helper's default limits and forwards it with the action to the coordinator. It then either
 * relays the upstream reply or sends the failure, reworded for connectivity errors when not in
 * hosted mode.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.emailVerificationRoute(
    action: String,
    coordinator: AccountAuthCoordinator,
) {
    call.response.header(HttpHeaders.CacheControl, "no-store")
    // Matches any '?' in the raw URI, including an empty query, so the body is the only input
    // besides the action.
    if (call.request.local.uri.contains('?')) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                "VALIDATION_ERROR",
                "Email verification query parameters are not allowed"
            )
        )
        return
    }
    // Uses the helper's default size limit and subject. On null the route stops without sending
    // anything itself.
    val body = call.canonicalAssessmentPortalJsonBody() ?: return
    when (val result = coordinator.forwardAccountEmailVerificationRequest(action, body)) {
        is AccountAuthControlPlaneResult.Success -> {
            // Body and status come straight from the control plane, so an upstream 4xx reaches the
            // client unchanged.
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
                // Applies only when all three conditions hold, e.g. status 0 with
                // CONTROL_PLANE_REQUEST_FAILED outside hosted mode. Code and status stay as
                // received.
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
