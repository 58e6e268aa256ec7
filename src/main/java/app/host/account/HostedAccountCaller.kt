package app.host.account

import app.shared.domain.AuthenticatedHuman

/**
 * A hosted (portal) caller of an account route: the authenticated human, the caller's own
 * `Bearer` authorization that is forwarded, and the request's correlation id, if any.
 */
data class HostedAccountCaller(
    val principal: AuthenticatedHuman,
    val callerAuthorization: String,
    val correlationId: String?,
)
