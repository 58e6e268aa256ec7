/*
 * Suspending step that awaits the pending attempt's loopback listener and yields null when the
 * attempt has no listener.
 */
package app.host.account

import app.host.module.auth.LoopbackOAuthCallbackListener

import kotlinx.coroutines.CoroutineScope

internal class AwaitAttemptCallbackStep(private val attempt: AccountAuthCoordinator.PendingAttempt) : suspend (CoroutineScope) -> LoopbackOAuthCallbackListener.OAuthCallbackResult? {
    override suspend fun invoke(scope: CoroutineScope): LoopbackOAuthCallbackListener.OAuthCallbackResult? = attempt.listener?.await()
}
