/*
 * Races the loopback OAuth callback for a pending attempt against that attempt's cancellation
 * signal, bounded by the remaining time. race starts both waiters as async children of the
 * caller's scope and lets awaitFirstResult take whichever finishes first. It then cancels both
 * waiters on every exit path. A null result means the time ran out or the chosen outcome carried
 * no callback.
 */
package app.host.account

import app.host.module.auth.LoopbackOAuthCallbackListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class CallbackOrCancellationRace(
    private val remainingMillis: Long,
    private val attempt: AccountAuthCoordinator.PendingAttempt,
) {
    // Waits for the callback or the cancellation within the remaining time; both waiters are cancelled afterwards.
    suspend fun CoroutineScope.race(): LoopbackOAuthCallbackListener.OAuthCallbackResult? {
        val callbackDeferred = async { awaitCallbackResult(attempt) }
        val cancellationDeferred = async { CancellationAwaiter(attempt).await() }
        // withTimeoutOrNull returns null on timeout rather than throwing, so only real failures or
        // outside cancellation reach the catch.
        val callbackResult = try {
            withTimeoutOrNull(remainingMillis) { awaitFirstResult(callbackDeferred, cancellationDeferred) }
        } catch (error: Throwable) {
            // Both waiters are cancelled before rethrowing, so the caller's scope is not left
            // waiting on orphaned children.
            callbackDeferred.cancel()
            cancellationDeferred.cancel()
            throw error
        }
        // The waiters belong to the caller's scope, so the losing waiter must be cancelled or the
        // enclosing scope could not complete.
        callbackDeferred.cancel()
        cancellationDeferred.cancel()
        return callbackResult
    }
}

/**
 * It runs AwaitAttemptCallbackStep in its own coroutineScope, so it returns only after any
 * children that step starts have finished.
 */
internal suspend fun awaitCallbackResult(
    attempt: AccountAuthCoordinator.PendingAttempt,
): LoopbackOAuthCallbackListener.OAuthCallbackResult? = coroutineScope { AwaitAttemptCallbackStep(attempt)(this) }

internal suspend fun awaitFirstResult(
    callback: Deferred<LoopbackOAuthCallbackListener.OAuthCallbackResult?>,
    cancellation: Deferred<Unit>,
): LoopbackOAuthCallbackListener.OAuthCallbackResult? = coroutineScope { AwaitCallbackOrCancellationSelect(callback, cancellation)(this) }
