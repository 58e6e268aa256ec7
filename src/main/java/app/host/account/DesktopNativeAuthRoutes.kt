/*
 * Sets up desktop sign-in routes on the host. Token requests are proxied through
 * customerNativeAuthRoutes, and every proxied step must pass the coordinator's checks. A separate
 * start endpoint opens a native inline attempt and returns its attemptId with the client settings.
 * Later proxied steps send that attemptId back, and the session uses it to match each step to the
 * attempt.
 */
package app.host.account

import app.host.security.CustomerPortalAuthConfig
import app.host.security.NativeAuthProxySession
import app.host.security.customerNativeAuthRoutes
import app.shared.contracts.http.ErrorResponse
import io.ktor.client.HttpClient
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.post
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import kotlinx.serialization.json.JsonObject

internal fun Routing.desktopNativeAuthRoutes(
    coordinator: AccountAuthCoordinator,
    suppliedClient: HttpClient? = null
) {
    // The config is read once, when routes are registered. In hosted mode it is null, so start
    // requests answer 503.
    val config: CustomerPortalAuthConfig? = coordinator.takeUnless { it.hostedMode() }?.nativeSignInConfig()
    customerNativeAuthRoutes(
        config = config,
        suppliedClient = suppliedClient,
        session = object : NativeAuthProxySession {
            // A proxied step passes only if all three checks succeed: the caller uses the accepted
            // presentation, the grant is not refresh_token, and the coordinator accepts the
            // attempt, endpoint and continuation token. A missing attemptId is passed on as an
            // empty string.
            override fun accepts(call: ApplicationCall, endpoint: String, form: Parameters): Boolean =
                call.acceptsNativeAccountPresentation(coordinator.hostedMode()) &&
                    form["grant_type"] != "refresh_token" &&
                    coordinator.acceptsNativeAuthStep(call.parameters["attemptId"].orEmpty(), endpoint, form["continuation_token"])

            // Gives the upstream JSON body and status to the coordinator, together with the
            // continuation token from the request form.
            override suspend fun receive(
                attemptId: String,
                endpoint: String,
                form: Parameters,
                body: JsonObject,
                status: Int
            ): String? = coordinator.receiveNativeAuthResponse(
                attemptId,
                endpoint,
                form["continuation_token"],
                body,
                status
            )
        }
    )
    post("/api/account/auth/native/start") {
        // This header is set before any response is sent, so error replies are not cached either.
        call.response.header(HttpHeaders.CacheControl, "no-store")
        if (!call.acceptsNativeAccountPresentation(coordinator.hostedMode())) {
            return@post call.respond(HttpStatusCode.Forbidden, ErrorResponse("NATIVE_AUTH_ORIGIN_REQUIRED", "Open sign-in from this desktop application."))
        }
        // Read one byte past the limit so oversized bodies can be rejected
        val raw = call.receiveChannel().readRemaining(1025).readText()
        // A 1025-byte body fails the size check. A body that is not blank or "{}" after trimming,
        // or a URI with any query string, also gets a 400.
        if (raw.toByteArray().size > 1024 || raw.trim() !in setOf("", "{}") || call.request.local.uri.contains('?')) {
            return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Invalid sign-in request."))
        }
        // This config check comes after validation, so hosted mode returns 503 only for
        // well-formed requests.
        val nativeConfig = config ?: return@post call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("NATIVE_AUTH_UNAVAILABLE", "Desktop sign-in is not configured. Contact support."))
        when (val start = coordinator.startIfRequired(presentation = AccountAuthPresentation.NativeInlineV1)) {
            is AccountAuthStartResult.Started -> call.respond(DesktopNativeAuthStartResponse(start.attemptId, nativeConfig.clientId, nativeConfig.authority, nativeConfig.scope))
            AccountAuthStartResult.SecureStorageUnavailable -> call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("SECURE_STORAGE_UNAVAILABLE", "Your account cannot be saved securely. Check account access and try again."))
            // Any other start result falls to the else branch and is treated as a changed attempt,
            // which returns 409.
            AccountAuthStartResult.Unavailable, AccountAuthStartResult.Failed, is AccountAuthStartResult.BrowserUnavailable -> call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("NATIVE_AUTH_UNAVAILABLE", "Desktop sign-in is temporarily unavailable. Please try again."))
            else -> call.respond(HttpStatusCode.Conflict, ErrorResponse("AUTH_ATTEMPT_CHANGED", "Your account or sign-in attempt changed. Check account status and try again."))
        }
    }
}
