/*
 * Handles a request to begin account sign-in. It reads the body as JSON, where a blank body means
 * default options, and validates the optional expected attempt ID, presentation and provider. A
 * native presentation is refused unless the call accepts it for the coordinator's hosted mode.
 * Only after every check passes does it call coordinator.startIfRequired, then map each result to
 * a status code with either a start payload or an ErrorResponse. Each rejection responds and
 * returns at once, so no later step runs.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal suspend fun RoutingContext.handleAccountAuthStart(coordinator: AccountAuthCoordinator) {
    // Set before any respond call, so every outcome, error responses included, carries this
    // header.
    call.response.header(HttpHeaders.CacheControl, "no-store")
    val rawRequest = call.receiveText()
    // An empty body starts sign-in with default options.
    val body = if (rawRequest.isBlank()) {
        AccountAuthStartRequest()
    } else {
        // runCatching turns any decoding exception into a 400. With the default Json
        // configuration, unknown fields also fail decoding, not just malformed JSON.
        runCatching { Json.decodeFromString<AccountAuthStartRequest>(rawRequest) }
            .getOrElse {
                call.respond(
                    HttpStatusCode.BadRequest,
                    ErrorResponse("VALIDATION_ERROR", "Invalid authentication start request"),
                )
                // getOrElse is inline, so this returns from the whole handler rather than only
                // from the lambda.
                return
            }
    }
    // The trimmed value is both validated and passed to the coordinator; for example " abc "
    // becomes "abc". Null means the caller expects no particular attempt.
    val requestedAttemptId = body.expectedAttemptId?.trim()
    if (requestedAttemptId != null && !isValidAuthAttemptId(requestedAttemptId)) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION_ERROR", "A valid expected authentication attempt ID is required"),
        )
        return
    }
    // A missing value defaults to Browser. Matching is exact, so "Browser" or "native" falls to
    // the 400 branch.
    val presentation = when (body.presentation) {
        null, "browser" -> AccountAuthPresentation.Browser
        "native-macos-v1" -> AccountAuthPresentation.NativeMacOSV1
        else -> {
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse("AUTH_PRESENTATION_UNSUPPORTED", "Unsupported account authentication presentation"),
            )
            return
        }
    }
    // A missing provider stays null and is handed to the coordinator as is; any value other than
    // the two known strings is rejected.
    val provider = when (body.provider) {
        null -> null
        "apple" -> AccountAuthProvider.Apple
        "google" -> AccountAuthProvider.Google
        else -> {
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse("AUTH_PROVIDER_UNSUPPORTED", "Choose Apple or Google sign-in."),
            )
            return
        }
    }
    // This runs after parsing, so an unknown presentation gets 400 before this 403 check can
    // apply.
    if (presentation == AccountAuthPresentation.NativeMacOSV1 &&
        !call.acceptsNativeAccountPresentation(coordinator.hostedMode())
    ) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse("NATIVE_AUTH_PRESENTATION_UNAVAILABLE", "Open native sign-in from the local application."),
        )
        return
    }

    // The coordinator gets the trimmed attempt ID and the parsed presentation and provider.
    when (val result = coordinator.startIfRequired(requestedAttemptId, presentation, provider)) {
        is AccountAuthStartResult.Started -> call.respond(
            AccountAuthStartResponse(
                authorizationUrl = result.authorizationUrl,
                attemptId = result.attemptId,
                presentation = result.presentation
                    .takeIf { it == AccountAuthPresentation.NativeMacOSV1 }
                    ?.wireValue,
            ),
        )
        // Both this and BrowserUnavailable answer 503. Only BrowserUnavailable also returns an
        // authorization URL and attempt ID in its body.
        AccountAuthStartResult.Unavailable -> call.respond(
            HttpStatusCode.ServiceUnavailable,
            ErrorResponse("AUTH_UNAVAILABLE", "Entra External ID is not configured on this host"),
        )
        is AccountAuthStartResult.BrowserUnavailable -> call.respond(
            HttpStatusCode.ServiceUnavailable,
            AccountAuthBrowserUnavailableResponse(
                authorizationUrl = result.authorizationUrl,
                attemptId = result.attemptId,
            ),
        )
        AccountAuthStartResult.Failed -> call.respond(
            HttpStatusCode.InternalServerError,
            ErrorResponse("AUTH_START_FAILED", "Unable to start browser sign-in"),
        )
        // AttemptChanged, PresentationChanged, ProviderChanged, ActionInProgress and
        // AlreadySignedIn all answer 409.
        AccountAuthStartResult.AttemptChanged -> call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse("AUTH_ATTEMPT_CHANGED", "The expected authentication attempt is no longer active"),
        )
        AccountAuthStartResult.PresentationChanged -> call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse("AUTH_PRESENTATION_CHANGED", "Complete or cancel the active sign-in before changing its presentation"),
        )
        AccountAuthStartResult.ProviderChanged -> call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse("AUTH_PROVIDER_CHANGED", "Complete or cancel the active sign-in before choosing another provider"),
        )
        // Unlike those conflicts, this result answers 400.
        AccountAuthStartResult.ProviderPresentationUnsupported -> call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("AUTH_PROVIDER_REQUIRES_BROWSER", "Apple and Google require secure browser sign-in"),
        )
        AccountAuthStartResult.ActionInProgress -> call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse("ACCOUNT_ACTION_IN_PROGRESS", "Another account action is in progress"),
        )
        AccountAuthStartResult.AlreadySignedIn -> call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse("ACCOUNT_ALREADY_SIGNED_IN", "The current account is already signed in"),
        )
        AccountAuthStartResult.SecureStorageUnavailable -> call.respond(
            HttpStatusCode.ServiceUnavailable,
            ErrorResponse("SECURE_STORAGE_UNAVAILABLE", "Secure account storage is unavailable"),
        )
    }
}
