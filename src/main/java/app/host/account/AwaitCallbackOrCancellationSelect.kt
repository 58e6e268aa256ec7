/*
 * Races a loopback OAuth callback against a cancellation signal inside a coroutine select. Each
 * branch goes to a small step object that maps its value to the shared nullable result type.
 */
package app.host.account

import app.host.module.auth.LoopbackOAuthCallbackListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.selects.select

/** Resolves with the callback result, or with null when cancellation completes first. */
internal class AwaitCallbackOrCancellationSelect(
    private val callback: Deferred<LoopbackOAuthCallbackListener.OAuthCallbackResult?>,
    private val cancellation: Deferred<Unit>,
) : suspend (CoroutineScope) -> LoopbackOAuthCallbackListener.OAuthCallbackResult? {
    override suspend operator fun invoke(receiver: CoroutineScope): LoopbackOAuthCallbackListener.OAuthCallbackResult? =
        select<LoopbackOAuthCallbackListener.OAuthCallbackResult?> {
        // If both deferreds are already complete, select favours the clause registered first, so
        // the callback wins over cancellation.
        callback.onAwait(AwaitCallbackResultStep())
        cancellation.onAwait(AwaitCancellationStep())
    }
}
