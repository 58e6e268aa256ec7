package app.host.account

import app.host.security.SecurityPrincipal
import app.host.security.hasCustomerPortalOrigin
import app.host.security.securityPrincipal
import io.ktor.server.application.ApplicationCall

// The route files call several call extensions in the form f(call, ...); these are those forms.

internal fun securityPrincipal(call: ApplicationCall): SecurityPrincipal? = call.securityPrincipal()

internal fun actionIdempotencyKey(call: ApplicationCall): String? = call.actionIdempotencyKey()

internal suspend fun respondMissingActionIdempotencyKey(call: ApplicationCall) = call.respondMissingActionIdempotencyKey()

internal suspend fun respondControlPlaneFailure(call: ApplicationCall, failure: AccountAuthControlPlaneResult.Failure) =
    call.respondControlPlaneFailure(failure)

internal fun hasCustomerPortalOrigin(call: ApplicationCall): Boolean = call.hasCustomerPortalOrigin()
