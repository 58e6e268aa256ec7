/*
 * Reports the current account authentication state as an uncached JSON response. The coordinator
 * supplies a status variant, and each variant maps to one AccountAuthStatusResponse. That response
 * carries a status string and only the fields that variant has. Every response carries the same
 * nativePresentationVersion, which is null in hosted mode and 1 otherwise.
 */
package app.host.account

import io.ktor.http.HttpHeaders
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondAccountAuthStatus(coordinator: AccountAuthCoordinator) {
    // Account state responses must not be cached.
    call.response.header(HttpHeaders.CacheControl, "no-store")
    // Hosted mode reports no native presentation version.
    val nativePresentationVersion = if (coordinator.hostedMode()) null else 1
    // Only the exact value "1" selects the handoff status; "true" or an absent parameter read the
    // plain status.
    val includeHandoff = call.request.queryParameters["handoff"] == "1"
    when (val status = if (includeHandoff) {
        // A null handoff status falls back to the regular status, so a state is always reported.
        coordinator.handoffStatus() ?: coordinator.status()
    } else {
        coordinator.status()
    }) {
        is AccountAuthStatus.Authenticating -> call.respond(
            AccountAuthStatusResponse(
                status = "authenticating",
                attemptId = status.attemptId,
                nativePresentationVersion = nativePresentationVersion,
                activePresentation = coordinator.activeAuthPresentation(status.attemptId)?.wireValue,
            )
        )

        is AccountAuthStatus.SignedIn -> call.respond(
            AccountAuthStatusResponse(
                status = "signedIn",
                accountId = status.accountId,
                displayName = status.displayName,
                personalWorkspaceId = status.personalWorkspaceId,
                accessTokenExpiresAtUtcMs = status.tokenExpiresAtMillis,
                adoptionWarningCode = status.adoptionWarning?.code,
                adoptionWarningMessage = status.adoptionWarning?.message,
                nativePresentationVersion = nativePresentationVersion,
            )
        )

        is AccountAuthStatus.SignedOut -> call.respond(
            AccountAuthStatusResponse(
                status = "signedOut",
                error = status.reasonCode,
                nativePresentationVersion = nativePresentationVersion,
            )
        )
    }
}
