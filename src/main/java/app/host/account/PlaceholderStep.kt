/*
 * Suspending six-argument step that ignores every input and always returns null. Its Nothing?
 * return type lets it be assigned to any function type with these parameters and a nullable
 * result.
 */
package app.host.account

import app.shared.domain.CanonicalExecutiveEntry

internal class PlaceholderStep : suspend (
    AccountAuthCoordinator,
    String,
    CanonicalExecutiveEntry,
    String,
    HostedAccountCaller,
    String,
) -> Nothing? {
    override suspend operator fun invoke(
        receiver: AccountAuthCoordinator,
        parallelId: String,
        caller: CanonicalExecutiveEntry,
        scoreOrComputeTicket: String,
        hostedAccountCaller: HostedAccountCaller,
        requestId: String,
    ): Nothing? = null
}
